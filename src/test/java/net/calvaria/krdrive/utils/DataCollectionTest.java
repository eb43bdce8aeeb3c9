/*
 * Guards the parallel tables of DataCollection. Within a family all arrays are indexed by the same
 * position, so one short array would make a valid row read past its end.
 */
package net.calvaria.krdrive.utils;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Array;

import org.junit.Test;

public class DataCollectionTest {
    /**
     * Array.getLength accepts any array, so int[] and String[] tables are checked alike; an
     * argument that is not an array throws IllegalArgumentException.
     */
    private static void assertLength(int length, Object... family) {
        for (Object array : family) {
            assertEquals(length, Array.getLength(array));
        }
    }

    @Test
    public void everyArrayOfAFamilyHasOneLength() {
        assertLength(31, DataCollection.showImage, DataCollection.insertCarNormal, DataCollection.insertCarChange,
                DataCollection.insertCarClick, DataCollection.soundCarIntro, DataCollection.soundCarFinish,
                DataCollection.soundCarAttack3, DataCollection.soundCarAttack1, DataCollection.nameCar,
                DataCollection.efectTire, DataCollection.logoTire, DataCollection.iconTire);
        assertLength(7, DataCollection.iconButtonTridoron, DataCollection.iconTireTridoron, DataCollection.nameTridoron,
                DataCollection.logoTridoron, DataCollection.soundAttackTridoron, DataCollection.soundComboTridoron,
                DataCollection.soundEfectTridoron);
        assertLength(184, DataCollection.icRingtone, DataCollection.nameRingtone, DataCollection.soundRingtone);
    }
}
