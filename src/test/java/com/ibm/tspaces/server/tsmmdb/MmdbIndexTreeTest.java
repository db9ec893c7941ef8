package com.ibm.tspaces.server.tsmmdb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.tspaces.Field;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.query.Range;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

/**
 * The T-tree index of a field name after many writes and takes (node
 * splits, removals of inner nodes, rotations): a scan over the whole Range
 * gives every entry once, in key order. An index match query needs the field.
 */
class MmdbIndexTreeTest {

  @Test
  void indexStaysOrderedAndCompleteAfterManyWritesAndTakes() throws Exception {
    TSMMDB db = new TSMMDB("mmdbTree", null, null);
    // The fixed seed makes the run of writes and takes, and so any failure, repeat exactly.
    Random random = new Random(7);
    List<TupleID> ids = new ArrayList<>();
    // first mostly writes, then mostly takes
    for (int i = 0; i < 4000; i++) {
      // For the first 2000 steps a write has a chance of 4 in 5, after that 1 in 5. An empty list
      // always forces a write, so that remove has an index to use.
      if (ids.isEmpty() || random.nextInt(5) < (i < 2000 ? 4 : 1)) {
        // Keys run only from 0 to 49, so hundreds of live entries share a key and the tree must
        // hold duplicates.
        Tuple t = new Tuple(new Field("K", Integer.valueOf(random.nextInt(50))));
        ids.add(db.writeTuple("ignore client id", t));
      } else {
        TupleID[] one = {ids.remove(random.nextInt(ids.size()))};
        db.deleteTuplesById("ignore client id", one);
      }
    }

    TTreeRoot index = (TTreeRoot) db.getIndex("K");
    ScanBlock scan = index.openScanBlock(new Range(null, null));
    int count = 0;
    int last = -1;
    ResultTuple rt;
    while ((rt = scan.getNextTuple()) != null) {
      int key = ((Integer) rt.getValue().getField(0).getValue()).intValue();
      // This is greater-or-equal because equal keys come in a row; the start value -1 lies below
      // the smallest key, 0.
      assertTrue(key >= last, key + " after " + last);
      last = key;
      count++;
    }
    // The scan and the index's own count must both equal the number of tuples still written.
    assertEquals(ids.size(), count);
    assertEquals(ids.size(), index.getItemCount());
  }

  @Test
  void indexMatchIsNotSatisfiedByATupleWithoutTheIndexField() throws Exception {
    TSIndexMatchQuery q = new TSIndexMatchQuery("K", Integer.valueOf(5),
        new TSMatchQuery(new Tuple(new Field(String.class))), false);
    // The template's one String field would match "x" by type, so only the missing field K can
    // make the match fail.
    assertFalse(q.satisfiedBy(new ResultTuple(new MMTupleID(0, 0), new Tuple("x")), null));
  }
}
