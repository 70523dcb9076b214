/*
 * Maps records to UUIDs in two ways. synthetic packs a type tag and a 32-bit unid into a UUID that
 * unpackUnid can reverse. forNiagaraObject instead hashes a type name, an optional normalized
 * controller scope and a local identity into a name-based UUID that cannot be reversed. The hashed
 * form depends only on its inputs, so repeated syncs of one object yield one UUID.
 */
package z9.open.niagara.identity;

import java.nio.charset.Charset;
import java.util.Locale;
import java.util.UUID;

/**
 * UUID generation and decoding for synced records that have no stable UUID
 * of their own, such as subcontrollers ({@code R2R}) and doors.
 */
public final class SyncId {

    /**
     * A fixed encoding keeps the hashed bytes, and so the resulting UUIDs, independent of the
     * platform's default charset.
     */
    private static final Charset UTF8 = Charset.forName("UTF-8");

    /** Low 32 bits of a synthetic UUID carry the local unid. */
    private static final long UNID_MASK = 0xFFFFFFFFL;

    private SyncId() {
    }

    /**
     * Build a synthetic UUID for {@code unid}: the most-significant bits hold the
     * type's tag, the least-significant bits hold the unid as an unsigned 32-bit value.
     */
    public static UUID synthetic(SyncType type, int unid) {
        // Masking stops sign extension: unid -5 is stored as 0x00000000FFFFFFFB in the low half
        // rather than a value with all 64 bits set.
        return new UUID(type.tag(), unid & UNID_MASK);
    }

    /**
     * Derive the Flex UUID of a Niagara object from stable Niagara-side identity
     * strings. The same {@code (type, localIdentity)} pair always maps to the same
     * UUID.
     */
    public static UUID forNiagaraObject(SyncType type, String localIdentity) {
        return UUID.nameUUIDFromBytes((type.name() + ':' + localIdentity).getBytes(UTF8));
    }

    /**
     * Scoped overload. {@code controllerScope} is prepended to {@code localIdentity}
     * before hashing so that two different JACEs whose station folders share the
     * same slot-path or name produce distinct UUIDs. If the scope is null/blank,
     * the result is identical to the 2-arg overload.
     */
    public static UUID forNiagaraObject(SyncType type, String controllerScope, String localIdentity) {
        String scope = normalizeControllerScope(controllerScope);
        if (scope == null) return forNiagaraObject(type, localIdentity);
        // The '/' separates scope from identity; with scope "aabb" and identity "x", the hashed
        // text is the type name followed by ":aabb/x".
        return UUID.nameUUIDFromBytes((type.name() + ':' + scope + '/' + localIdentity).getBytes(UTF8));
    }

    /**
     * Canonicalize a controller identity (MAC or user-entered name) into a stable
     * key fragment: trimmed, lower-cased, with ':', '-' and '.' removed. Returns
     * null for null/blank input so callers can treat this as "no scope".
     */
    static String normalizeControllerScope(String controllerScope) {
        if (controllerScope == null) return null;
        // Example: " AA:BB-cc.01 " becomes "aabbcc01". Because separators are dropped, "AA-BB" and
        // "aabb" produce the same scope and the same UUIDs.
        String s = controllerScope.trim().toLowerCase(Locale.ROOT).replaceAll("[:\\-.]", "");
        return s.isEmpty() ? null : s;
    }

    /**
     * Recover the local unid from a synthetic UUID. Returns -1 when
     * {@code key} is null or its tag does not match {@code expectedType}.
     */
    public static int unpackUnid(UUID key, SyncType expectedType) {
        if (key == null) return -1;
        if (key.getMostSignificantBits() != expectedType.tag()) return -1;
        // The cast keeps only the low 32 bits, undoing the mask in synthetic, so unid -5
        // round-trips back to -5.
        return (int) key.getLeastSignificantBits();
    }

}
