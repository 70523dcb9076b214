/*
 * Maps a door's local unid to its Niagara id; the controller binds one to its store.
 */
package z9.open.niagara.store;

/** Resolves local door unids; returns null for a unid that is no known door. */
public interface DoorResolver {

    String niagaraIdForUnid(int localUnid);
}
