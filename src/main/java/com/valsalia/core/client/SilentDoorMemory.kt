package com.valsalia.core.client

/**
 * Remembers which doors went silent on the currently held gate and deals them into
 * teardown rounds: non-silent candidates first, then silent doors that have not had
 * their turn yet, then silent doors that already had one (rotation).
 *
 * All state is guarded by a single lock.
 */
internal class SilentDoorMemory {

  /** The gate the remembered doors were noted on; null = none. */
  private var held: String? = null
  private val lock = Any()
  private val doors = HashSet<String>()
  private val hadTheirTurn = HashSet<String>()  // silent doors already dealt a round

  /** The gate currently held, or null. */
  val road: String?
    get() = synchronized(lock) { held }

  /** Records [door] as silent on gate [on]. If the held gate changed, the old gate's door
   *  bookkeeping is dropped first. */
  fun note(door: String, on: String) {
    synchronized(lock) {
      if (held != on) { doors.clear(); hadTheirTurn.clear(); held = on }
      doors.add(door)
      // A newly noted door counts as having had its turn, so it sits in the last round until a
      // rotation clears it.
      hadTheirTurn.add(door)
    }
  }

  /** Whether [door] was noted silent on [on], the currently held gate. */
  fun isSilent(door: String, on: String): Boolean = synchronized(lock) { door in doors && on == held }

  /**
   * The teardown rounds, highest priority first, empty rounds dropped:
   * round 0: candidates that are not silent; round 1: silent candidates that have not had
   * their turn; round 2: silent candidates that already had their turn (rotation).
   */
  fun rounds(field: List<TaggedCandidate>, on: String): List<List<TaggedCandidate>> = synchronized(lock) {
    // Doors are matched by absolute URL string, so note must be given the same string form.
    fun url(door: TaggedCandidate) = door.candidate.baseURL.absoluteString
    fun silentFor(door: TaggedCandidate): Boolean {
      // Only a candidate without a `via` counts as silent.
      if (door.candidate.via != null) return false
      // Doors noted on another gate never count, even before note replaces the held gate.
      return on == held && url(door) in doors
    }

    val silentCandidates = field.filter(::silentFor)
    // Once every silent candidate has had its turn, start a new rotation.
    if (silentCandidates.isNotEmpty() && silentCandidates.all { url(it) in hadTheirTurn }) {
      // Only the silent candidates in this field are cleared. Example: A and B silent and both had
      // a turn, so both move to round 1.
      hadTheirTurn.removeAll(silentCandidates.map { url(it) }.toSet())
    }
    listOf(
      field.filterNot(::silentFor),
      silentCandidates.filterNot { url(it) in hadTheirTurn },
      silentCandidates.filter { url(it) in hadTheirTurn },
    ).filter { it.isNotEmpty() }
  }

  /** Forget everything. */
  fun forget() = synchronized(lock) {
    doors.clear(); hadTheirTurn.clear(); held = null
  }

  /** Consistent snapshot (one lock) backing `equals`, `hashCode` and `toString`. */
  private fun snapshot(): Triple<String?, Set<String>, Set<String>> = synchronized(lock) {
    // These are copies, so equals takes each lock in turn and never holds two at once.
    Triple(held, HashSet(doors), HashSet(hadTheirTurn))
  }

  override fun equals(other: Any?): Boolean =
    this === other || (other is SilentDoorMemory && snapshot() == other.snapshot())

  /**
   * Follows the mutable state, so the value changes after note or forget.
   */
  override fun hashCode(): Int = snapshot().hashCode()

  override fun toString(): String {
    // Only the part of the held gate before the first ':' is printed.
    val (held, doors, hadTheirTurn) = snapshot()
    return "SilentDoorMemory(road=${held?.substringBefore(':')}, doors=$doors, hadTheirTurn=$hadTheirTurn)"
  }
}
