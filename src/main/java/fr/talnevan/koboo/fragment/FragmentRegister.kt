/*
 * Registration screen built on the shared register flow, supplying only the CGU font.
 */
package fr.talnevan.koboo.fragment

import fr.talnevan.koboo.R

class FragmentRegister : AbstractFragmentRegister(){

    override fun getFontForCGU(): Int {
        return R.font.ag_book_pro_med
    }


}
