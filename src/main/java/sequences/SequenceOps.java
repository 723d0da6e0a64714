/*
 * Static helpers for Kotlin sequences: transformSequence wraps a sequence in a lazy
 * TransformingSequence, and sequenceToList drains one into a list.
 */
package sequences;

import java.util.ArrayList;
import java.util.Iterator;

import kotlin.sequences.Sequence;
import java.util.List;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.functions.Function1;

import kotlin.jvm.internal.Intrinsics;

abstract class SequenceOps {
    public static Sequence transformSequence(Sequence sequence, Function1 transformer) {
        Intrinsics.checkNotNullParameter(sequence, "<this>");
        Intrinsics.checkNotNullParameter(transformer, "transform");
        return new TransformingSequence(sequence, transformer);
    }

    /**
     * Walks the sequence once and picks the smallest list form: no elements give emptyList,
     * exactly one gives listOf, two or more an ArrayList filled in order; e.g. [x] becomes
     * listOf(x).
     */
    public static List sequenceToList(Sequence sequence) {
        Intrinsics.checkNotNullParameter(sequence, "<this>");
        Iterator it = sequence.iterator();
        if (!it.hasNext()) {
            return CollectionsKt.emptyList();
        }
        Object next = it.next();
        if (!it.hasNext()) {
            return CollectionsKt.listOf(next);
        }
        ArrayList list = new ArrayList();
        list.add(next);
        while (it.hasNext()) {
            list.add(it.next());
        }
        return list;
    }
}
