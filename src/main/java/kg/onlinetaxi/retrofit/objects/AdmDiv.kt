/*
 * An administrative division record, with every field nullable so an unset value stays null.
 */
package kg.onlinetaxi.retrofit.objects

data class AdmDiv(
    var city_alias: String?,
    var flags: Flags?,
    var id: String?,
    var is_default: Boolean?,
    var name: String?,
    var type: String?
)
