/*
 * Exposes AdHelper.instance as a Function0, reading it anew on each invoke.
 */
package xvideos.pro.downloader.fragments

import xvideos.pro.downloader.helpers.AdHelper

internal object AdHelperProvider : Function0<AdHelper> {
    override fun invoke(): AdHelper = AdHelper.instance
}
