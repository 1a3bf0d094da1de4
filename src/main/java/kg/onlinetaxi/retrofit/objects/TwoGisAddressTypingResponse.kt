/*
 * Same shape as TwoGisAddressResponse, with nullable meta and result of identical types.
 */
package kg.onlinetaxi.retrofit.objects

data class TwoGisAddressTypingResponse(
	var meta: MetaTyping?,
	var result: ResultTyping?
)
