/**
 * The members the world has met, in the order they joined.
 */
public final class Party {
    public Unit[] members = new Unit[0];

    /**
     * A unit added twice is listed twice, because nothing here checks for duplicates.
     */
    public void add(Unit unit) {
        Unit[] grown = new Unit[members.length + 1];
        System.arraycopy(members, 0, grown, 0, members.length);
        grown[members.length] = unit;
        members = grown;
    }
}
