package sequences;

import java.util.Iterator;
import java.util.List;

import y5.l_2;

/**
 * Static entry points that forward to IteratorSequences and SequenceOps, so callers need only this
 * one class.
 */
public abstract class Sequences extends SequenceOps {
    public static Sequence asSequence(Iterator it) {
        return IteratorSequences.asSequence(it);
    }

    public static Sequence transformSequence(Sequence sequence, l_2 transformer) {
        return SequenceOps.transformSequence(sequence, transformer);
    }

    public static List sequenceToList(Sequence sequence) {
        return SequenceOps.sequenceToList(sequence);
    }
}
