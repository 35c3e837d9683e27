package fr.talnevan.koboo.rest

import fr.talnevan.koboo.model.Site
import io.realm.Realm

/**
 * Stateless helper; the caller supplies the Realm instance and owns it.
 */
object ApiHelper {

    /**
     * Fonction qui permet d'ajouter ou de mettre à jour la liste des partenaires fournie par l'API,
     * puis supprime ceux qui ne sont plus fournis par l'API
     *
     * @param rentersInfo : la liste des kobooplaces à ajouter ou mettre à jour
     */
    fun insertRentersInfo(realm: Realm, rentersInfo: List<Site>) {
        // On sauve les données dans realm
        realm.insertOrUpdate(rentersInfo)
        // The guard matters: with an empty list, "not in []" would match every Site and wipe all
        // stored sites.
        if (rentersInfo.isNotEmpty()) {
            // On supprime les partenaires retirés de l'API
            realm.where(Site::class.java).not()
                    .`in`("id", rentersInfo.map{it.id}.toTypedArray())
                    .findAll().deleteAllFromRealm()
        }
    }
}
