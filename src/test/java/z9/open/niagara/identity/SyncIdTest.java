/*
 * SyncId's two UUID forms: the reversible synthetic one and the scoped name-based one.
 */
package z9.open.niagara.identity;

import static org.junit.jupiter.api.Assertions.*;

import java.util.UUID;

import org.junit.jupiter.api.Test;

class SyncIdTest {

    @Test
    void syntheticRoundTripsAndRejectsWrongTypeOrNull() {
        // -5 is 0xFFFFFFFB as a 32-bit int, and the next assertion shows it sits zero-extended in
        // the low bits, so a negative unid still unpacks to the same value.
        UUID key = SyncId.synthetic(SyncType.DOOR, -5);
        assertEquals(0xFFFFFFFBL, key.getLeastSignificantBits());
        assertEquals(-5, SyncId.unpackUnid(key, SyncType.DOOR));
        // -1 is the answer for a key built for another type, and for a null key.
        assertEquals(-1, SyncId.unpackUnid(key, SyncType.R2R));
        assertEquals(-1, SyncId.unpackUnid(null, SyncType.DOOR));
    }

    @Test
    void scopeIsNormalisedAndBlankScopeIsUnscoped() {
        // The scope is normalised before hashing: with the spaces, case and the ':', '-' and '.'
        // separators ignored it equals "aabbcc01", so both calls give one UUID.
        UUID scoped = SyncId.forNiagaraObject(SyncType.DOOR, " AA:BB-cc.01 ", "door-1");
        assertEquals(scoped, SyncId.forNiagaraObject(SyncType.DOOR, "aabbcc01", "door-1"));
        assertNotEquals(scoped, SyncId.forNiagaraObject(SyncType.DOOR, "door-1"));
        assertNotEquals(scoped, SyncId.forNiagaraObject(SyncType.R2R, "aabbcc01", "door-1"));
        // Blank and null scopes both fall back to the two-argument, unscoped form.
        assertEquals(SyncId.forNiagaraObject(SyncType.DOOR, "door-1"), SyncId.forNiagaraObject(SyncType.DOOR, "  ", "door-1"));
        assertEquals(SyncId.forNiagaraObject(SyncType.DOOR, "door-1"), SyncId.forNiagaraObject(SyncType.DOOR, null, "door-1"));
    }
}
