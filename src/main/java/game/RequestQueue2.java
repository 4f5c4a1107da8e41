/*
 * Runs the game's network requests one at a time on a worker thread that the constructor starts.
 * Each request method appends one entry to each of four parallel vectors (type, listener, packed
 * argument, id) under the object lock, then wakes the worker. The worker removes the head of all
 * four together and, outside the lock, unpacks the argument and calls a Sprite method. It then
 * reports to the listener through a callback chosen by type and result. Requests are handled in
 * the order they were added. Once stop sets running to true, the worker skips callbacks and exits.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public final class RequestQueue2 implements Runnable
{
    /**
     * The four vectors are parallel: index i of each describes the same request, so they are only
     * added to and removed from together while the lock is held.
     */
    private Vector types;
    private Vector listeners;
    private Vector args;
    private Vector requestIds;
    /**
     * The worker loops while this is false, and stop sets it to true; volatile so the worker sees
     * a change made on another thread.
     */
    private volatile boolean running;
    /**
     * Type tags that run compares by identity; this works because the queued entries are these
     * same objects.
     */
    private static final Integer TYPE_PLAIN;
    private static final Integer TYPE_NICKNAME;
    private static final Integer TYPE_SCORE;
    private static final Integer TYPE_RECOMMENDED;
    private static final Integer TYPE_TEXT;
    private static final Integer TYPE_SUBMIT;
    private static final Integer TYPE_FETCH;
    /**
     * Shared by all instances and pre-incremented, so the first request gets id 1; each callback
     * passes back the id of its request.
     */
    private static int nextId;

    /**
     * The result arrives through onList, or through onError on any failure.
     */
    public final synchronized void requestRecommended(GameListener gameListener) {
        this.types.addElement(RequestQueue2.TYPE_RECOMMENDED);
        this.listeners.addElement(gameListener);
        this.args.addElement(null);
        this.requestIds.addElement(new Integer(++RequestQueue2.nextId));
        this.notify();
    }

    /**
     * A positive result delivers the text to onText; otherwise the result code goes to onDrop.
     */
    public final synchronized void requestNickname(GameListener gameListener) {
        this.types.addElement(RequestQueue2.TYPE_NICKNAME);
        this.listeners.addElement(gameListener);
        this.args.addElement(null);
        this.requestIds.addElement(new Integer(++RequestQueue2.nextId));
        this.notify();
    }

    /**
     * The score is queued as its decimal string; run reports success through onMove with the
     * value, otherwise through onScore.
     */
    public final synchronized void requestScore(final int n, final GameListener gameListener) {
        this.types.addElement(RequestQueue2.TYPE_SCORE);
        this.listeners.addElement(gameListener);
        this.args.addElement(Integer.toString(n));
        this.requestIds.addElement(new Integer(++RequestQueue2.nextId));
        this.notify();
    }

    public final synchronized void requestPlain(final String s, final GameListener gameListener) {
        this.types.addElement(RequestQueue2.TYPE_PLAIN);
        this.listeners.addElement(gameListener);
        // Packs the name with a fixed "0" id; run splits on the last "|", so a name may contain
        // "|".
        this.args.addElement(String.valueOf(s) + "|" + "0");
        this.requestIds.addElement(new Integer(++RequestQueue2.nextId));
        this.notify();
    }

    /**
     * The two strings are joined with "|" only when the second is not null.
     */
    public final synchronized void requestText(final String str, final String str2, final GameListener gameListener) {
        this.types.addElement(RequestQueue2.TYPE_TEXT);
        this.listeners.addElement(gameListener);
        this.args.addElement((str2 != null) ? (String.valueOf(str) + "|" + str2) : str);
        this.requestIds.addElement(new Integer(++RequestQueue2.nextId));
        this.notify();
    }

    /**
     * Returns the id just assigned, read while the lock is still held, so the caller can match it
     * to the onMessage callback.
     */
    public final synchronized int requestFetch(final int n, final String s, final GameListener gameListener) {
        this.types.addElement(RequestQueue2.TYPE_FETCH);
        this.listeners.addElement(gameListener);
        this.args.addElement(String.valueOf(String.valueOf(n)) + "|" + s);
        this.requestIds.addElement(new Integer(++RequestQueue2.nextId));
        this.notify();
        return RequestQueue2.nextId;
    }

    /**
     * Packs "n|s"; run splits s again at its first "|" into a field and an optional extra, and
     * reports through onNotice or onLevel.
     */
    public final synchronized int requestSubmit(final int n, final String s, final GameListener gameListener) {
        this.types.addElement(RequestQueue2.TYPE_SUBMIT);
        this.listeners.addElement(gameListener);
        this.args.addElement(String.valueOf(String.valueOf(n)) + "|" + s);
        this.requestIds.addElement(new Integer(++RequestQueue2.nextId));
        this.notify();
        return RequestQueue2.nextId;
    }

    /**
     * The worker starts at once, so requests can be queued right after construction.
     */
    public RequestQueue2() {
        this.types = new Vector();
        this.listeners = new Vector();
        this.args = new Vector();
        this.requestIds = new Vector();
        this.running = false;
        new Thread((Runnable)this).start();
    }

    /**
     * Sets the flag before taking the lock, then wakes a worker waiting on an empty queue so it
     * can return; requests still queued are never processed.
     */
    public final void stop() {
        this.running = true;
        synchronized (this) {
            this.notify();
        }
    }

    @Override
    public final void run() {
        Integer type = null;
        // Each pass takes one request and handles it with the lock released, so new requests can
        // be queued while a call is in progress.
        while (!this.running) {
            GameListener gameListener = null;
            String arg = null;
            int requestId = 0;
            synchronized (this) {
                // Re-checks after every wake, because the notify may come from stop rather than
                // from a new request; an interrupt is ignored and the wait resumes.
                while (this.types.size() == 0) {
                    try {
                        this.wait();
                    }
                    catch (InterruptedException ignored) {}
                    if (this.running) {
                        return;
                    }
                }
                // Index 0 is read from all four vectors and then removed from each, which keeps
                // them aligned.
                type = (Integer)this.types.elementAt(0);
                gameListener = (GameListener)this.listeners.elementAt(0);
                arg = (String)this.args.elementAt(0);
                requestId = ((Integer)this.requestIds.elementAt(0)).intValue();
                this.types.removeElementAt(0);
                this.listeners.removeElementAt(0);
                this.args.removeElementAt(0);
                this.requestIds.removeElementAt(0);
            }
            // arguments are packed as "|"-separated strings by the request methods
            if (type == RequestQueue2.TYPE_PLAIN) {
                // Example: "Bob|0" gives the name "Bob" and the id 0.
                final int separator = arg.lastIndexOf('|');
                final String name = arg.substring(0, separator);
                final int id = Integer.parseInt(arg.substring(separator + 1));
                final DataInputStream stream = Sprite.download(id, 10, name);
                if (stream != null) {
                    final RankingData data = new RankingData(false, false, false, false, false);
                    // A read result of -1 or below counts as failure, and a stop during the
                    // download suppresses the callback.
                    if (data.read(stream) > -1 && !this.running) {
                        gameListener.onItem(requestId, data, name, id);
                        continue;
                    }
                }
                // A failed download or read is reported through onProgress.
                if (!this.running) {
                    gameListener.onProgress(requestId);
                }
            }
            else if (type == RequestQueue2.TYPE_NICKNAME) {
                final StringBuffer buffer = new StringBuffer();
                final int result = Sprite.queryText("nickname", buffer);
                if (this.running) {
                    continue;
                }
                if (result > 0) {
                    gameListener.onText(requestId, buffer.toString());
                    continue;
                }
                gameListener.onDrop(requestId, result);
            }
            else if (type == RequestQueue2.TYPE_RECOMMENDED) {
                DataInputStream in = null;
                DataOutputStream out = null;
                Vector<String> vector = null;
                HttpConnection c = null;
                try {
                    c = Sprite.openConnection();
                    out = Sprite.openOutput(c, 1);
                    out.writeUTF("M7RecommendGame");
                    // The reply starts with a status int; only a positive status is followed by a
                    // count and that many UTF strings, so a zero or negative status leaves vector
                    // null and ends in onError.
                    if ((in = Sprite.openInput(c)).readInt() > 0) {
                        final int count = in.readInt();
                        vector = new Vector<String>(count);
                        for (int i = 0; i < count; ++i) {
                            vector.addElement(in.readUTF());
                        }
                    }
                }
                catch (Exception e) {
                    // An error partway through the list discards the entries read so far.
                    vector = null;
                }
                finally {
                    // The output, the input and then the connection are closed, and each close
                    // error is ignored.
                    if (out != null) {
                        try {
                            out.close();
                        }
                        catch (IOException ignored) {}
                    }
                    if (in != null) {
                        try {
                            in.close();
                        }
                        catch (IOException ignored) {}
                    }
                    if (c != null) {
                        try {
                            c.close();
                        }
                        catch (IOException ignored) {}
                    }
                }
                if (this.running) {
                    continue;
                }
                if (vector != null) {
                    gameListener.onList(requestId, vector);
                    continue;
                }
                gameListener.onError(requestId);
            }
            else if (type == RequestQueue2.TYPE_SCORE) {
                int value = 0;
                String extra = null;
                // requestScore never adds "|", so extra stays null for its requests.
                final int separator = arg.indexOf("|");
                if (separator != -1) {
                    value = Integer.parseInt(arg.substring(0, separator));
                    extra = arg.substring(separator + 1);
                }
                else {
                    value = Integer.parseInt(arg);
                }
                final int result = Sprite.sendScore(value, extra);
                if (this.running) {
                    continue;
                }
                if (result > 0) {
                    gameListener.onMove(requestId, value);
                    continue;
                }
                gameListener.onScore(requestId);
            }
            else if (type == RequestQueue2.TYPE_TEXT) {
                String suffix = null;
                // Splits at the last '|' character, so when the second string was null, a "|"
                // inside the first still splits it here.
                final int separator = arg.lastIndexOf(124);
                if (separator >= 0) {
                    suffix = arg.substring(separator + 1);
                    arg = arg.substring(0, separator);
                }
                final StringBuffer buffer = new StringBuffer();
                final int result = Sprite.submitText(arg, suffix, buffer);
                if (this.running) {
                    continue;
                }
                final String text = buffer.toString();
                // A result of zero or below goes to onValue with its code; a positive result goes
                // to onPair with the first string and the reply text.
                if (result <= 0) {
                    gameListener.onValue(requestId, text, result);
                }
                else {
                    gameListener.onPair(requestId, arg, text);
                }
            }
            else if (type == RequestQueue2.TYPE_SUBMIT) {
                final StringBuffer buffer = new StringBuffer();
                // Example: requestSubmit(5, "abc|xyz") queues "5|abc|xyz"; first is 1 and second
                // is 5, so id is 5, field is "abc" and extra is "xyz". With "abc" alone, extra is
                // null.
                final int first = arg.indexOf("|");
                final int second = arg.indexOf("|", first + 1);
                final int id = Integer.parseInt(arg.substring(0, first));
                String extra;
                String field;
                if (second != -1) {
                    final String middle = arg.substring(first + 1, second);
                    extra = arg.substring(second + 1);
                    field = middle;
                }
                else {
                    field = arg.substring(first + 1);
                    extra = null;
                }
                final int result = Sprite.sendRequest(id, field, extra, buffer);
                if (this.running) {
                    continue;
                }
                if (result >= 0) {
                    gameListener.onNotice(requestId, result, buffer.toString());
                    continue;
                }
                gameListener.onLevel(requestId);
            }
            else {
                // An unknown type is dropped without any callback.
                if (type != RequestQueue2.TYPE_FETCH) {
                    continue;
                }
                // Parsed the same way as in the submit case.
                String tail = null;
                final StringBuffer buffer = new StringBuffer();
                final int first = arg.indexOf("|");
                final int second = arg.indexOf("|", first + 1);
                final int id = Integer.parseInt(arg.substring(0, first));
                String field;
                String extra;
                if (second != -1) {
                    final String middle = arg.substring(first + 1, second);
                    tail = arg.substring(second + 1);
                    field = middle;
                    extra = tail;
                }
                else {
                    field = arg.substring(first + 1);
                    extra = tail;
                }
                final int result = Sprite.sendRequest(id, field, extra, buffer);
                // A negative result for a fetch produces no callback at all, unlike a submit.
                if (this.running || result < 0) {
                    continue;
                }
                gameListener.onMessage(requestId, result, buffer.toString());
            }
        }
    }

    static {
        // Each tag is a distinct negative value, and nextId starts at 0.
        TYPE_PLAIN = new Integer(-1);
        TYPE_NICKNAME = new Integer(-2);
        new Integer(-3);
        TYPE_SCORE = new Integer(-4);
        TYPE_RECOMMENDED = new Integer(-5);
        TYPE_TEXT = new Integer(-6);
        TYPE_SUBMIT = new Integer(-7);
        TYPE_FETCH = new Integer(-8);
        RequestQueue2.nextId = 0;
    }
}
