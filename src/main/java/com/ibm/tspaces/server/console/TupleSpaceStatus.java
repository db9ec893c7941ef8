/*
 * Builds a status tuple for every tuple space the galaxy reports. update scans the galaxy space as
 * the super user and walks each entry. It returns four fields: the inherited name, the interval,
 * the space names and their tuple counts.
 */
package com.ibm.tspaces.server.console;

import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleSpaceException;
import com.ibm.tspaces.server.TS;
import com.ibm.tspaces.server.TSHGalaxy;
import com.ibm.tspaces.server.TSReference;
import com.ibm.tspaces.server.TSServer;

import java.util.Enumeration;
import java.util.Vector;

public class TupleSpaceStatus extends Status {
	private TSServer _tsServer;

	public TupleSpaceStatus(String tupleName, int frequency,
			TSServer tsServer) {
		super(tupleName, frequency);
		_tsServer = tsServer;
	}

	public SuperTuple update() throws TupleSpaceException {
		SuperTuple tuple = new Tuple();
		Vector tupleSpaces = new Vector();
		Vector tuplesInTS = new Vector();
		// collect the names and tuple counts of all tuple spaces in the galaxy
		try {
			TS galaxy = (TS) TSReference.getRef("Galaxy");
			Tuple allTSTuple = (Tuple) galaxy.command("Scan", TSHGalaxy
					.galaxyTemplate(), null, null, "SuperUser");
			// Each field of the scan result holds one per-space tuple whose field 0 is its name
			// and field 3 its TS; each space's name and count are appended in the same pass.
			if (allTSTuple.numberOfFields() > 0) {
				Enumeration e = allTSTuple.fields();
				while (e.hasMoreElements()) {
					Field tsField = (Field) e.nextElement();
					Tuple aTSTuple = (Tuple) tsField.getValue();
					String tsName = (String) aTSTuple.getField(0).getValue();
					TS aTS = (TS) aTSTuple.getField(3).getValue();
					tupleSpaces.addElement(tsName);
					tuplesInTS.addElement(new Integer(aTS.getNumberOfTuples()));
				}
			}
		} catch (TupleSpaceException tse) {
			Debug.out(getClass().getName() + ": " + tse);
		}
		// createStatusTuple.
		Field type = new Field(_name);
		Field updateInterval = new Field(_interval);
		Field tSpaces = new Field(tupleSpaces);
		Field tuples = new Field(tuplesInTS);
		tuple.add(type);
		tuple.add(updateInterval);
		tuple.add(tSpaces);
		tuple.add(tuples);
		return tuple;
	}
}
