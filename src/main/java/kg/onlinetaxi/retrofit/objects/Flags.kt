/*
 * Holds the nullable is_default flag that AdmDiv carries in its flags field.
 */
package kg.onlinetaxi.retrofit.objects

data class Flags(
    var is_default: Boolean?
)
