/**
 * A member who joined the party: its type, its name and its stats (role), kept while it is away.
 */
public final class Unit {
    public byte typeId;
    // 1: left the party and may be recruited again
    public byte dismissed;
    public boolean removed;
    public String name;
    public Role role;

    /**
     * A member joining again comes back with full HP and MP.
     */
    public void refresh() {
        // HP and MP sit in stats[3] and stats[5]; their maximums sit in stats[4] and stats[6].
        role.stats[3] = role.stats[4];
        role.stats[5] = role.stats[6];
    }
}
