/*
 * Extends PromoKit with the runtime cache for one promoted entry: a list of CacheTarget objects
 * keyed by type, impression caps and a reset clock. checkCache validates the targets for a bitmask
 * of requested types and returns a CacheStatus. Other methods find or create targets, attach or
 * remove observers, and reset or clear their state. applyKit copies fresh kit data once per
 * needsUpdate cycle and, after the TTL passes, resets target state and the caps.
 */
package com.velvovik.adapters.promo

import android.util.Log

internal class PromoCache(alias: String, suffix: String) : PromoKit(alias, suffix) {

    /**
     * needsUpdate starts true, so applyKit copies the remaining fields.
     */
    internal constructor(kit: PromoKit) : this(kit.alias, kit.suffix) {
        applyKit(kit)
    }

    var ageMinutes: Int = 0

    /**
     * Minutes since epoch of the last reset; 0 forces a reset on the first applyKit.
     */
    private var resetTimeMinutes = 0L

    /**
     * All three entries are refilled with Short.MIN_VALUE on each TTL reset in applyKit.
     */
    val impressionCaps: ShortArray = ShortArray(3) { Short.MIN_VALUE }

    val targets: ArrayList<CacheTarget> = ArrayList()

    /**
     * Transient, so serialization skips it.
     */
    @Transient
    var needsUpdate: Boolean = true

    fun checkCache(types: Int, requireReady: Boolean): CacheStatus {
        var missingTypes = types
        if (frequency != 0) {
            // The device and orientation filters apply only when frequency is non-zero and type
            // bit 4 or 8 is requested.
            if (PromoConfig.hasFlag(types, 4) || PromoConfig.hasFlag(types, 8)) {
                if (!DeviceFilter.isDeviceTypeSupported(frequency)) {
                    return CacheStatus(null, 6, "Device type not supported")
                }
                if (!DeviceFilter.isOrientationSupported(frequency)) {
                    return CacheStatus(null, 3, "Orientation not supported")
                }
            }
        }
        // Collects targets of the requested types whose content failed validation
        var errors = " "
        for (target in targets) {
            target.validate(this)
            // A target at state -2 ends the check even if its type was not requested.
            if (target.state == -2) return CacheStatus(null, 6, "Already installed")
            // A target matches when all its bits are still in missingTypes; with types=5 (1|4),
            // type 4 matches and type 2 does not.
            if (target.type and missingTypes == target.type) {
                val error = target.validateContent()
                if (error.isNullOrEmpty()) {
                    if (requireReady && !target.isReady) {
                        return CacheStatus(null, 3, target.name + " Not ready")
                    }
                    continue
                }
                errors = errors + target.name + " " + error + "|"
                // The failed type's bits are cleared, so later targets of that type no longer
                // match.
                missingTypes = missingTypes and target.type.inv()
            }
        }
        // Success needs a bit other than 1 still set. With types=5, a failing type 4 leaves 1 and
        // returns status 3, while a failing type 1 leaves 4 and succeeds. A request for type 1
        // alone always returns 3.
        if (missingTypes != 0 && missingTypes != 1) {
            return CacheStatus(this, 1, "")
        }
        if (PromoConfig.isDebug) Log.d("CASTargetAds", "Invalid cache for $alias$suffix")
        // errors starts with a space, and each failure adds "name error|".
        return CacheStatus(null, 3, errors)
    }

    fun findTarget(sourceId: Int): CacheTarget? {
        for (target in targets)
            if (target.type == sourceId) return target
        return null
    }

    fun getOrCreateTarget(sourceId: Int): CacheTarget {
        val target = findTarget(sourceId) ?: CacheTarget().apply {
            type = sourceId
            targets.add(this)
        }
        // New targets are appended and then validated, so the caller sees state that matches the
        // current file.
        target.validate(this)
        target.validateContent()
        return target
    }

    fun isTargetReady(sourceId: Int): Boolean {
        val target = findTarget(sourceId) ?: return false
        target.validate(this)
        target.validateContent()
        return target.isReady
    }

    fun unsubscribe(sourceId: Int, observer: LoadObserver) {
        // A missing target or a null observer list makes this do nothing.
        findTarget(sourceId)?.observers?.remove(observer)
    }

    fun unsubscribeAll(observer: LoadObserver) {
        for (target in targets) {
            target.observers?.remove(observer)
        }
    }

    /**
     * Every target gets the same state and is revalidated afterwards.
     */
    fun updateState(state: Int) {
        if (PromoConfig.isDebug) Log.d("CASTargetAds", "Cache state set to code $state for $alias$suffix")
        for (target in targets) {
            target.state = state
            target.validate(this)
        }
    }

    /**
     * Content fields are cleared, targets not at state 0 are unloaded, then the list is emptied;
     * alias, suffix and TTL stay.
     */
    fun deleteExpired() {
        if (PromoConfig.isDebug) {
            Log.d("CASTargetAds", "Too old cache deleted: $alias$suffix with age $ageMinutes")
        }
        iconUrl = null
        title = null
        videoUrl = null
        textureUrl = null
        previewUrl = null
        languages = null
        landingUrl = null
        buttonText = null
        storeUrl = null

        for (target in targets) {
            if (target.state != 0) {
                target.unload()
                target.state = 0
            }
        }
        targets.clear()
    }

    fun resetCache(code: Int) {
        if (PromoConfig.isDebug) Log.d("CASTargetAds", "Cache deleted and set code $code for $alias$suffix")
        // A type-1 target is added when the list is empty, so the code is stored somewhere:
        // isInstalled reads the first target's state.
        if (targets.isEmpty()) {
            targets.add(CacheTarget().apply { type = 1 })
        }
        for (target in targets) {
            target.validate(this)
            // Only targets whose state differs are unloaded.
            if (target.state != code) {
                target.unload()
                target.state = code
            }
        }
    }

    /**
     * True when no target has an observer at the head of its list, and also when there are no
     * targets.
     */
    fun isFullyLoaded(): Boolean = targets.all { it.observers?.head == null }

    fun applyKit(other: PromoKit) {
        // Runs only while needsUpdate is true; nothing in this class sets it back to true.
        if (!needsUpdate) return

        needsUpdate = false
        title = other.title
        iconUrl = other.iconUrl
        videoUrl = other.videoUrl
        textureUrl = other.textureUrl
        previewUrl = other.previewUrl
        landingUrl = other.landingUrl
        storeUrl = other.storeUrl
        buttonText = other.buttonText
        ttlMinutes = other.ttlMinutes
        priority = other.priority
        languages = other.languages
        frequency = other.frequency

        ageMinutes = 0
        val now = System.currentTimeMillis() / 60000L
        // A reset happens when none has happened yet, or when a non-negative TTL has passed. A
        // reset at minute 1,000 with TTL 1440 comes due after minute 2,440. A negative TTL never
        // triggers another reset.
        if (resetTimeMinutes == 0L || ttlMinutes >= 0 && resetTimeMinutes + ttlMinutes < now) {
            // An installed cache keeps its target state through the reset.
            if (!isInstalled()) updateState(0)
            resetTimeMinutes = now
            impressionCaps.fill(Short.MIN_VALUE)
            if (PromoConfig.isDebug) Log.d("CASTargetAds", "Reset impression cap for $alias$suffix")
        }
    }

    fun isInstalled(): Boolean {
        // Only the first target's state counts.
        return targets.firstOrNull()?.state == -2
    }

    fun addTargetObserver(sourceId: Int, observer: LoadObserver) {
        // Creates the target if needed, then load registers the observer.
        getOrCreateTarget(sourceId).load(observer)
    }

}
