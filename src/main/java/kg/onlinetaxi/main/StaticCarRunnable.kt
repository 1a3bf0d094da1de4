/*
 * Animates driverCarMarker over one second from its current position to the last queued point in
 * polyLineList, using the activity's shared valueAnimator. It returns early while that animator is
 * running. It takes the newest queued point as the target and drops the rest of the queue, then
 * interpolates latitude and longitude linearly on each frame. When the animation ends, it removes
 * its own listeners and, if more points arrived in the meantime, posts itself to the handler
 * again.
 */
package kg.onlinetaxi.main

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.view.animation.LinearInterpolator
import com.google.android.gms.maps.model.LatLng

class StaticCarRunnable(private val activity: MainActivity) : Runnable{
    override fun run() {
        if (activity.valueAnimator.isRunning){
            return
        }
        activity.startPosition = activity.driverCarMarker!!.position
        // With an empty queue endPosition keeps its last value, so the car moves toward the
        // previous target.
        if(activity.polyLineList.size > 0) {
            activity.endPosition = activity.polyLineList[activity.polyLineList.size - 1]
            activity.polyLineList.clear()
        }
        activity.valueAnimator.duration = 1000
        activity.valueAnimator.interpolator = LinearInterpolator()
        val moveListener = ValueAnimator.AnimatorUpdateListener { valueAnimator ->
            activity.v = valueAnimator.animatedFraction
            // At fraction 0.25 each coordinate is a quarter of the way from start to end.
            activity.lng = activity.v * activity.endPosition!!.longitude + (1 - activity.v) * activity.startPosition!!.longitude
            activity.lat = activity.v * activity.endPosition!!.latitude + (1 - activity.v) * activity.startPosition!!.latitude
            val newPos = LatLng(activity.lat, activity.lng)
            activity.driverCarMarker!!.setPosition(newPos)
        }
        activity.valueAnimator.addUpdateListener(moveListener)
        activity.valueAnimator.start()
        activity.valueAnimator.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                super.onAnimationEnd(animation)
                // The animator is shared, so this run's listeners end with its animation.
                activity.valueAnimator.removeUpdateListener(moveListener)
                animation.removeListener(this)
                //Нужно по завершении анимации, если в очереди есть еще точки, возобновить передвижение
                if (activity.polyLineList.size > 0) {
                    activity.handler.postDelayed(this@StaticCarRunnable, 0)
                }
            }
        })
    }
}
