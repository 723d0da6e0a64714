package sequences;

import java.util.Iterator;

import z5.k_2;

abstract class IteratorSequences extends SequenceBase {
    /**
     * Every iterator() call returns the same Iterator, so the elements can be walked only once.
     */
    public static Sequence asSequence(final Iterator it) {
        k_2.e(it, "<this>");
        return constrainOnce(new Sequence() {
            @Override // sequences.Sequence
            public Iterator iterator() {
                return it;
            }
        });
    }

    public static final Sequence constrainOnce(Sequence sequence) {
        k_2.e(sequence, "<this>");
        // A sequence that is already a ConstrainedSequence comes back unchanged, so it is never
        // wrapped twice.
        return !(sequence instanceof ConstrainedSequence) ? new ConstrainedSequence(sequence) : sequence;
    }
}
