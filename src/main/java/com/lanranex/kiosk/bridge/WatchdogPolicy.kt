package com.lanranex.kiosk.bridge

// Unanswered probes tolerated while the last known page was not the kiosk.
private const val NON_BOARD_SILENT_TICKS = 30

/**
 * Decision logic for the kiosk watchdog, kept free of Android dependencies.
 *
 * The contract is intentionally narrow:
 *   - the caller supplies one [Probe] per tick
 *   - [decide] returns one [Action] in response
 *   - [actionTaken] is called by the caller once it has executed the
 *     returned action so the cooldown clock starts ticking
 *
 * The cooldown after any action prevents a bounce loop: a missing kiosk
 * still gets put back on screen, just at most once per cooldown window,
 * never immediately on a transient hiccup.
 */
class WatchdogPolicy(
  private val staleThresholdSec: Int = DEFAULT_STALE_SEC,
  private val missingKioskGraceSec: Int = 240,
  private val cooldownSec: Int = 300,
) {

  companion object {
    const val DEFAULT_STALE_SEC = 150
  }

  /** Snapshot of what the caller observed since the last tick. */
  data class Probe(
    /** Kiosk is currently present. */
    val kioskPresent: Boolean,
    /** The probe returned a payload. */
    val probeAnswered: Boolean,
    /** The kiosk page is the one showing. */
    val onKioskPage: Boolean,
    /** Staleness reported by the probe in seconds; null if unknown. */
    val driftSec: Int?,
  )

  /** What the caller should do this tick. */
  enum class Action {
    /** Sit tight. */
    NONE,

    /** Reload the kiosk page. */
    RELOAD,

    /** Restart the kiosk activity. */
    RESTART_ACTIVITY,

    /** Bring the kiosk back to the foreground. */
    RELAUNCH_KIOSK,
  }

  // Nullable instant marking when the kiosk was first seen missing in
  // the current off-screen window. Null when kiosk is currently present.
  private var kioskMissingSince: Long? = null

  private var lastActionAt: Long? = null

  // Most recent onKioskPage observation, used to decide how long
  // unanswered probes are tolerated.
  private var lastKnownOnKioskPage: Boolean = true

  // Called once the returned action has been carried out; starts the cooldown.
  fun actionTaken(now: Long) {
    lastActionAt = now
  }

  fun decide(probe: Probe, now: Long): Action {
    // Kiosk gone: relaunch once it has been missing past the grace period.
    if (!probe.kioskPresent) {
      // `now` is in milliseconds. The first missing tick records itself, so its age is 0 seconds.
      val missingAt = kioskMissingSince ?: now.also { kioskMissingSince = it }
      val ageSec = (now - missingAt) / 1_000
      if (ageSec < missingKioskGraceSec) return Action.NONE  // grace period not over yet
      // decide() never starts the cooldown; it starts only when the caller reports through
      // actionTaken().
      if (inCooldown(now)) return Action.NONE
      // The missing timer is kept here, so if the kiosk stays absent the relaunch repeats once per
      // cooldown window. Silent-probe tolerance is reset to two misses.
      lastKnownOnKioskPage = true
      return Action.RELAUNCH_KIOSK
    }

    // Kiosk is present again — clear the missing-window timer.
    kioskMissingSince = null

    if (!probe.probeAnswered) {
      // Kiosk is present but the probe got no answer. Restart after two
      // consecutive misses, or after NON_BOARD_SILENT_TICKS misses when the
      // last known page was not the kiosk.
      consecutiveFailures++
      if (!lastKnownOnKioskPage && consecutiveFailures < NON_BOARD_SILENT_TICKS) return Action.NONE
      // The counter keeps growing during cooldown, so the restart comes on the first tick after
      // the cooldown ends. The counter is shared with stale ticks.
      if (consecutiveFailures < 2) return Action.NONE
      if (inCooldown(now)) return Action.NONE
      return Action.RESTART_ACTIVITY
    }

    // Fresh data — remember which page is showing.
    lastKnownOnKioskPage = probe.onKioskPage

    if (!probe.onKioskPage) {
      // Manager / admin pages might be open — leave them alone.
      consecutiveFailures = 0
      return Action.NONE
    }

    val drift = probe.driftSec
    // A drift equal to the threshold still counts as fresh; 151 against 150 is stale.
    if (drift != null && drift > staleThresholdSec) {
      consecutiveFailures++
      // Stale page: reload first, restart the activity from the second
      // consecutive stale tick on.
      if (inCooldown(now)) return Action.NONE
      // Actions do not reset the counter. Only a healthy tick or a non-kiosk page resets it.
      return if (consecutiveFailures >= 2) Action.RESTART_ACTIVITY else Action.RELOAD
    }

    consecutiveFailures = 0
    return Action.NONE
  }

  // Count of consecutive ticks that looked unhealthy.
  var consecutiveFailures = 0
    private set

  private fun inCooldown(now: Long): Boolean {
    val last = lastActionAt ?: return false
    // The Long multiply avoids Int overflow, e.g. 300 s becomes 300000 ms.
    return (now - last) < cooldownSec * 1_000L
  }
}
