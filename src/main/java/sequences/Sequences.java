/*
 * Public entry point that forwards asSequence to IteratorSequences and the transform and list
 * helpers to SequenceOps, so code outside the package needs only this class.
 */
package sequences;

import java.util.Iterator;

import kotlin.sequences.Sequence;
import java.util.List;

import kotlin.jvm.functions.Function1;

public abstract class Sequences extends SequenceOps {
    public static Sequence asSequence(Iterator it) {
        return IteratorSequences.asSequence(it);
    }

    public static Sequence transformSequence(Sequence sequence, Function1 transformer) {
        return SequenceOps.transformSequence(sequence, transformer);
    }

    public static List sequenceToList(Sequence sequence) {
        return SequenceOps.sequenceToList(sequence);
    }
}
