/*
 * Declares a marker type with a singleton default printed as "Modifier", a child sub-type and a
 * zero starting constant.
 */
package app.modifier

interface Modifier {
    object DefaultModifier : Modifier {
        override fun toString(): String {
            return "Modifier"
        }
    }

    interface ModifierChild : Modifier

    companion object {
        const val INITIAL_VALUE = 0
    }
}
