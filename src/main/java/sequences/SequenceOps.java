package sequences;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import m5.n_2;

import y5.l_2;

import z5.k_2;

abstract class SequenceOps extends SequenceOpsBase {
    public static Sequence transformSequence(Sequence sequence, l_2 transformer) {
        k_2.e(sequence, "<this>");
        k_2.e(transformer, "transform");
        return new TransformingSequence(sequence, transformer);
    }

    public static List sequenceToList(Sequence sequence) {
        k_2.e(sequence, "<this>");
        Iterator it = sequence.iterator();
        // Zero- and one-element sequences return before any ArrayList is allocated. A fresh
        // ArrayList is built only for two or more elements.
        if (!it.hasNext()) {
            return n_2.e();
        }
        Object next = it.next();
        if (!it.hasNext()) {
            return n_2.d(next);
        }
        ArrayList arrayList = new ArrayList();
        arrayList.add(next);
        while (it.hasNext()) {
            arrayList.add(it.next());
        }
        return arrayList;
    }
}
