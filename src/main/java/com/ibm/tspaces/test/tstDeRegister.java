/*
 * Checks that event deregistration stops callbacks while blocking takes run at the same time. main
 * clears the shared space and runs four threads on the same name, each with its own TupleSpace. A
 * writer puts 20 one-string tuples half a second apart, two readers each block in waitToTake for
 * 10 of them, and a listener registers this object for Write events on its own handle and for
 * Delete events on the shared _ts. call counts Write and Delete events; main then expects an empty
 * space, two Write callbacks and one Delete callback.
 */
package com.ibm.tspaces.test;

import com.ibm.tspaces.Callback;
import com.ibm.tspaces.Debug;
import com.ibm.tspaces.Field;
import com.ibm.tspaces.SuperTuple;
import com.ibm.tspaces.Tuple;
import com.ibm.tspaces.TupleID;
import com.ibm.tspaces.TupleSpace;
import com.ibm.tspaces.TupleSpaceException;

/**
        Regression test program  This program tests the deRegister
 */

public class tstDeRegister implements Runnable, Callback {
    /**
     * The writer writes num tuples and each reader takes num / 2, so with 20 the readers take 10
     * each and the space ends empty; an odd value would leave one tuple and fail the count check.
     */
    static int num = 20;
    int _counter = 0;
    static TupleSpace _ts = null;
    static String host = "localhost";
    static String tsName = "tstDeRegister";
    /**
     * The callback increments this while the listener's polling loop reads it; main expects it to
     * end at 2.
     */
    static volatile int callbackW = 0;
    static int callbackD = 0;
    static Thread _serverThread = null;
    /**
     * Milliseconds between the writer's tuples. The listener polls at half this interval, so it
     * normally deregisters after the second Write event and before the third write.
     */
    static long delay = 500; // snooze
    tstDeRegister(int counter) {
        _counter = counter;
    }

    public void run() {
        Tuple template = null;
        Tuple result = null;
        try {
            switch (_counter) {
                case 0: // writer
                    TupleSpace ts0 = new TupleSpace(tsName, host);
                    for (int i = 0; i < num; i++) {
                        pause(delay);
                        Tuple writeit = new Tuple("write" + i);
                        ts0.write(writeit);
                        Debug.out("Wrote " + writeit);
                    }
                    Debug.out(0, "Wrote " + num + " tuples");
                    break;

                case 1: // reader
                    TupleSpace ts1 = new TupleSpace(tsName, host);
                    template = new Tuple(new Field(String.class));
                    Debug.out("Issue waitToTake for " + template);
                    for (int i = 0; i < num / 2; i++) {
                        result = ts1.waitToTake(template);
                        Debug.out("WaitToTake got " + result);
                    }
                    pause(3 * delay);
                    Debug.out(0, "Read " + (num / 2) + " tuples");
                    break;

                case 2: // reader2
                    TupleSpace ts2 = new TupleSpace(tsName, host);
                    template = new Tuple(new Field(String.class));
                    Debug.out("Issue waitToTake for " + template);
                    for (int i = 0; i < num / 2; i++) {
                        result = ts2.waitToTake(template);
                        Debug.out("WaitToTake got " + result);
                    }
                    pause(2 * delay);
                    Debug.out(0, "Read " + (num / 2) + " tuples");
                    break;
                case 3: // listener
                    TupleSpace ts3 = new TupleSpace(tsName, host);
                    template = new Tuple();
                    boolean newThread = true;
                    int seq1 = ts3.eventRegister("Write", template, this, newThread);
                    newThread = true;
                    // The Delete registration goes through the shared _ts, and call removes it
                    // through _ts as well, using the sequence number that the event carries.
                    _ts.eventRegister("Delete", template, this, newThread);
                    // wait until all operations are done and callback registers it.
                    while (callbackW < 2) {
                        pause(delay/2);
                    }
                    // seq1 is the Write registration made through ts3, so it is removed through
                    // ts3; main's check expects no Write events to be counted after this.
                    ts3.eventDeRegister(seq1);
                    break;
                case 4: // put the tuple
                    TupleSpace ts4 = new TupleSpace(tsName, host);
                    // After five seconds this writes a two-field tuple whose first field is take;
                    // call reacts to such a Write by taking the tuple back by its TupleID.
                    pause(5000);
                    Tuple writeit = new Tuple("take", "Tuple to takeById");
                    ts4.write(writeit);
                    Debug.out("Wrote " + writeit);
                    break;
            }
        } catch (TupleSpaceException tse) {
            Debug.out(tse);
        }
        Debug.out("run() finished");
    }

    // called from server
    public boolean call(String eventName_,
            String tsName_, int seq_, SuperTuple tuple_, boolean isException_) {
        try {
            Debug.out("tstDeRegister.call: "+eventName_+";" + tsName_ + ";"+seq_+";"+tuple_+";"+isException_);

            if(eventName_.equals("Write"))
            {
                callbackW++;
                // The writer's one-field tuples lead with strings such as write3, so only a tuple
                // led by take goes on to takeTupleById.
                Field f1 = tuple_.getField(0);
                String comp =(String) f1.getValue();
                if("take".equals(comp))
                {
                    TupleID id = tuple_.getTupleID();
                    SuperTuple taken = _ts.takeTupleById(id);
                    if(taken == null)
                    {
                    Debug.out(0, "Test failed doing a takeTupleById");
                    }
                }
            }
            else
            {
                callbackD++;
                Debug.out("EventDeregister the Delete");
                //deRegister the delete
                _ts.eventDeRegister(seq_);
            }
        } catch (Exception e) {
            Debug.out(0,e);
        }
        return false;
    }

    /**main method for testing
    <BR>arguments:
    <BR> -D: debug mode on
     */
    public static void main(String argv[]) {
        Debug.setDebugOn(false);
        int numThreads = 4;
        try {
            if (argv.length > 0 && argv[0].equals("-D")) {
                Debug.setDebugOn(true);
            }

            Debug.out("Create new Space");
            _ts = new TupleSpace(tsName, host);
            Debug.out("Do DeleteAll");
            _ts.deleteAll();
            pause(1000);
            Thread[] threads = new Thread[numThreads];
            for (int i = 0; i < numThreads; i++) {
                threads[i] = new Thread(new tstDeRegister(i));
                threads[i].start();
            }

            for (int i = 0; i < numThreads; i++) {
                threads[i].join();
            }
            // see if it's empty
            Tuple scanall = new Tuple(new Field(String.class));
            Tuple contents = _ts.multiRead(scanall);
            // The checks run in order and only the first failure is reported: any tuple left, then
            // the Write count, then the Delete count. contents is used only in the first message.
            int count = _ts.countN(new Tuple());
            if(count > 0)
                Debug.out(0, "** ERROR: TS contains: " + contents);
            else if (callbackW != 2)
                Debug.out(0,"** ERROR: Callback Write count incorrect: " + callbackW);
            else if (callbackD != 1)
                Debug.out(0,"** ERROR: Callback Delete count incorrect: " + callbackD);
            else
                Debug.out(0,"OK");
            Debug.out("Main finished");

        } catch (Exception e) {
            Debug.out(e);
        }
    }

    public static void pause(long time) {
        try {
            Thread.sleep(time);
        } catch (InterruptedException inte) {
        }
    }
}
