package fr.talnevan.koboo.fragment

import fr.talnevan.koboo.R

class FragmentLoginOrRegister : AbstractFragmentLoginOrRegister() {

    /**
     * Font resource id for the CGU text drawn by the parent class.
     */
    override fun getFontForCGU(): Int {
        return R.font.ag_book_pro_med
    }

}
