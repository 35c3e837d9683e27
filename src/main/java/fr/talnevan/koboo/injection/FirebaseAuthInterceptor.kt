/*
 * Attaches the signed-in user's Firebase ID token to each outgoing request as a Bearer
 * Authorization header.
 */
package fr.talnevan.koboo.injection

import com.github.salomonbrys.kodein.bindings.NoArgBindingKodein
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseUser
import com.google.firebase.auth.GetTokenResult
import okhttp3.Interceptor

object FirebaseAuthInterceptor : DIProvider<Interceptor> {

    override fun invoke(provider: NoArgBindingKodein) = Interceptor {
        val newRequest = it.request()
        // A signed-in user is a precondition; with none, the !! throws before the request is sent.
        val currentUser: FirebaseUser = FirebaseAuth.getInstance().currentUser!!
        val tokenTask: Task<GetTokenResult> = currentUser.getIdToken(false)
        // Blocks the call's thread until the token is ready, so this must not run on the main
        // thread. getIdToken(false) reuses a cached token unless it has expired.
        val tokenResult: GetTokenResult? = Tasks.await(tokenTask)
        val bearerToken = tokenResult?.token.orEmpty()
        it.proceed(newRequest.newBuilder().addHeader("Authorization", "Bearer $bearerToken").build())
    }

}
