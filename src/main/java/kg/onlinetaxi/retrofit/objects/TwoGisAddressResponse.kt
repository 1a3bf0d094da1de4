/*
 * Pairs nullable meta and result values, so readers must null-check both.
 */
package kg.onlinetaxi.retrofit.objects

data class TwoGisAddressResponse (

    var meta : MetaTyping?,
    var result : ResultTyping?
)
