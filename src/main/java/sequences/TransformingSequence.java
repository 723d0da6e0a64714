package sequences;

import java.util.Iterator;

import y5.l_2;

import z5.k_2;

/**
 * Lazy mapped view of another sequence. Nothing is transformed until next() is called.
 */
public final class TransformingSequence implements Sequence {
    private final Sequence sequence;
    private final l_2 transformer;

    public TransformingSequence(Sequence sequence, l_2 transformer) {
        k_2.e(sequence, "sequence");
        k_2.e(transformer, "transformer");
        this.sequence = sequence;
        this.transformer = transformer;
    }

    @Override // sequences.Sequence
    public Iterator iterator() {
        return new Iterator() {
            private final Iterator iterator;

            {
                // Each iterator() call starts a new pass over the source, so every pass re-runs
                // the transformer.
                this.iterator = TransformingSequence.this.sequence.iterator();
            }

            @Override // java.util.Iterator
            public boolean hasNext() {
                return this.iterator.hasNext();
            }

            @Override // java.util.Iterator
            public Object next() {
                // The transformer runs once per next() and never in hasNext(). Skipping elements
                // therefore skips their transformation.
                return TransformingSequence.this.transformer.k(this.iterator.next());
            }

            @Override // java.util.Iterator
            public void remove() {
                throw new UnsupportedOperationException("Operation is not supported for read-only collection");
            }
        };
    }
}
