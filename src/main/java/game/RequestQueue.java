/*
 * Runs network and storage requests for a GameView on one background thread, in the order they
 * were queued. Each queue method appends one entry to four parallel vectors (kind, target view,
 * text data and sequence id) under the object lock, then wakes the worker. run() removes the head
 * entry under the same lock, does the slow call outside it and reports back by setting view fields
 * and loading scenes. Arguments are packed into one '|'-separated string that run() splits again,
 * and setting running to true stops the worker and suppresses later callbacks.
 */
package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public final class RequestQueue implements Runnable {
    /**
     * run() compares task kinds by reference, which works because only these shared Integer
     * instances are ever put into taskKinds.
     */
    private static final Integer taskFetch = new Integer(-1);
    private static final Integer taskNickname = new Integer(-2);
    private static final Integer taskSubmitScore = new Integer(-4);
    private static final Integer taskRecommend = new Integer(-5);
    private static final Integer taskSend = new Integer(-6);
    private static final Integer taskRequest = new Integer(-7);
    private static final Integer taskCall = new Integer(-8);
    /**
     * Stop flag: true makes the worker return after its current task, or when it is woken while
     * idle. Results are applied to the view only while the flag is false.
     */
    public volatile boolean running = false;
    /**
     * The four vectors grow and shrink together, so index 0 of each belongs to the same task.
     */
    private Vector taskKinds = new Vector();
    private Vector taskTargets = new Vector();
    private Vector taskData = new Vector();
    private Vector taskIds = new Vector();
    /**
     * Static, so once any queue has fetched the nickname, later tasks of every queue skip the
     * lookup.
     */
    private static boolean nicknameSent = false;
    private static int sequence = 0;

    public final synchronized void queueNickname(GameView view) {
        this.taskKinds.addElement(taskNickname);
        this.taskTargets.addElement(view);
        this.taskData.addElement(null);
        this.taskIds.addElement(new Integer(++sequence));
        this.notify();
    }

    public final synchronized void queueRecommend(GameView view) {
        this.taskKinds.addElement(taskRecommend);
        this.taskTargets.addElement(view);
        this.taskData.addElement(null);
        this.taskIds.addElement(new Integer(++sequence));
        this.notify();
    }

    /**
     * Queues only the score as decimal text. run() also accepts score|token, and without a
     * separator it passes a null token.
     */
    public final synchronized void queueSubmitScore(int score, String submitToken, GameView request) {
        this.taskKinds.addElement(taskSubmitScore);
        this.taskTargets.addElement(request);
        String scoreText = Integer.toString(score);

        this.taskData.addElement(scoreText);
        this.taskIds.addElement(new Integer(++sequence));
        this.notify();
    }

    public final synchronized void queueSend(String name, String argument, GameView request) {
        this.taskKinds.addElement(taskSend);
        this.taskTargets.addElement(request);
        // For example, name "a|b" with argument "c" becomes "a|b|c", which run() splits at the
        // last bar back into "a|b" and "c".
        if (argument != null) {
            name = name + "|" + argument;
        }

        this.taskData.addElement(name);
        this.taskIds.addElement(new Integer(++sequence));
        this.notify();
    }

    public final synchronized void queueFetch(String itemName, int itemHash, GameView gameView) {
        this.taskKinds.addElement(taskFetch);
        this.taskTargets.addElement(gameView);
        // Stored as the name plus "|0", which run() parses back into the id 0 passed to
        // Sprite.openStream.
        this.taskData.addElement(itemName + "|" + String.valueOf(0));
        this.taskIds.addElement(new Integer(++sequence));
        this.notify();
    }

    /**
     * Returns the sequence id just given to this task; for example, 5 when four tasks were queued
     * before.
     */
    public final synchronized int queueCall(int requestId, String payloadText, GameView view) {
        this.taskKinds.addElement(taskCall);
        this.taskTargets.addElement(view);
        String data = String.valueOf(requestId) + "|" + payloadText;
        this.taskData.addElement(data);
        this.taskIds.addElement(new Integer(++sequence));
        this.notify();
        return sequence;
    }

    /**
     * Packs requestId and payload as "id|payload"; run() treats any text after a second bar as the
     * extra argument.
     */
    public final synchronized int queueRequest(int requestId, String payload, String extra, GameView view) {
        this.taskKinds.addElement(taskRequest);
        this.taskTargets.addElement(view);
        String combined = String.valueOf(requestId) + "|" + payload;
        this.taskData.addElement(combined);
        this.taskIds.addElement(new Integer(++sequence));
        this.notify();
        return sequence;
    }

    /**
     * The outer loop returns once running is set; each pass of the inner loop handles exactly one
     * task.
     */
    public final void run() {
        while(true) {
            while(!this.running) {
                Integer kind;
                GameView view;
                String data;
                synchronized(this) {
                    // Waits while the queue is empty. A wake-up with no task loops back to
                    // waiting, while a wake-up after running is set ends the thread.
                    while(this.taskKinds.size() == 0) {
                        try {
                            this.wait();
                        } catch (InterruptedException ignored) {
                        }

                        if (this.running) {
                            return;
                        }
                    }

                    kind = (Integer)this.taskKinds.elementAt(0);
                    view = (GameView)this.taskTargets.elementAt(0);
                    data = (String)this.taskData.elementAt(0);
                    ((Integer)this.taskIds.elementAt(0)).intValue();
                    // Removing all four heads in one locked block keeps the vectors aligned for
                    // the next task.
                    this.taskKinds.removeElementAt(0);
                    this.taskTargets.removeElementAt(0);
                    this.taskData.removeElementAt(0);
                    this.taskIds.removeElementAt(0);
                }

                // The lock is released before the blocking work below, so other threads can keep
                // queueing while a request runs.
                if (kind == taskFetch) {
                    ensureNickname(view);
                    int sep = data.indexOf("|");
                    String name = data.substring(0, sep);
                    int id = Integer.parseInt(data.substring(sep + 1));
                    Sprite table = null;
                    // A null stream or a negative result from loadFrom counts as failure. Success
                    // stores the table in the view and loads the scene numbered by its item count;
                    // failure loads scene 34.
                    DataInputStream stream = Sprite.openStream(id, 10, name);
                    if(stream != null) {
                        if((table = new Sprite()).loadFrom(stream) <= -1) {
                            table = null;
                        }
                    }

                    if (!this.running) {
                        if (table != null) {
                            view.cachedTable = table;
                            view.loadScene(view.getItemCount());
                        } else {
                            view.loadScene(34);
                        }
                    }
                } else if (kind == taskNickname) {
                    StringBuffer buffer = new StringBuffer();
                    // A positive result means the buffer holds the nickname; otherwise the
                    // non-positive code is handed to onSoftKey.
                    int result = Sprite.callSimple("nickname", buffer);
                    if (!this.running) {
                        if (result > 0) {
                            view.text = buffer.toString().toCharArray();
                            view.canMoveTo(-1);
                            view.isKeyAvailable(-1);
                            view.loadScene(24);
                            nicknameSent = true;
                        } else {
                            view.onSoftKey(result);
                        }
                    }
                } else if (kind == taskSubmitScore) {
                    String token = null;
                    ensureNickname(view);
                    int sep = data.indexOf("|");
                    int score;
                    if (sep != -1) {
                        score = Integer.parseInt(data.substring(0, sep));
                        token = data.substring(sep + 1);
                    } else {
                        score = Integer.parseInt(data);
                    }

                    // A positive result loads scene 32, anything else scene 33.
                    int result = Sprite.fetchNamed(score, token);
                    if (!this.running) {
                        if (result > 0) {
                            view.loadScene(32);
                        } else {
                            view.loadScene(33);
                        }
                    }
                } else if (kind == taskRecommend) {
                    DataOutputStream out = null;
                    DataInputStream in = null;
                    ensureNickname(view);

                    String[] names = null;
                    HttpConnection connection = null;

                    try {
                        connection = Sprite.getConnection();
                        out = Sprite.openDataOutputStream(connection, 1);
                        //command
                        out.writeUTF("M7RecommendGame");

                        in = Sprite.getInputStream(connection);
                        // Reply layout is an int status, then, if it is positive, an int count and
                        // that many UTF strings. Any I/O error discards a partial list.
                        if(in.readInt() > 0) {
                            int count = in.readInt();
                            names = new String[count];
                            for (int index = 0; index < count; ++index) {
                                names[index] = in.readUTF();
                            }
                        }
                    } catch (Exception ignored) {
                        names = null;
                    } finally {
                        // Each close is attempted separately, so a failure in one still lets the
                        // others close.
                        if(out != null) {
                            try {
                                out.close();
                            } catch (IOException ignored) { }
                        }
                        if(in != null) {
                            try {
                                in.close();
                            } catch (IOException ignored) { }
                        }
                        if(connection != null) {
                            try {
                                connection.close();
                            } catch (IOException ignored) { }
                        }
                    }

                    // A non-empty list is published in the static GameView.labels and loads scene
                    // 38. An empty list loads scene 37, and an error or a non-positive status
                    // loads scene 39.
                    if (!this.running) {
                        if (names != null) {
                            if (names.length != 0) {
                                GameView.labels = names;
                                view.loadScene(38);
                            } else {
                                view.loadScene(37);
                            }
                        } else {
                            view.loadScene(39);
                        }
                    }
                } else if (kind == taskSend) {
                    String argument = null;

                    int sep;
                    // Splits at the last bar, matching queueSend's packing; without a bar the
                    // whole text is the name and the argument is null.
                    if ((sep = data.lastIndexOf('|')) >= 0) {
                        String name = data.substring(0, sep);
                        argument = data.substring(sep + 1);
                        data = name;
                    }

                    StringBuffer buffer = new StringBuffer();
                    // The buffer receives the reply text in both cases. On success it becomes the
                    // view's message and scene 30 is shown; on failure it goes to setMessage with
                    // the result code.
                    int result = Sprite.callNamed(data, argument, buffer);
                    if (!this.running) {
                        data = buffer.toString();
                        if (result > 0) {
                            view.text = view.inputText;
                            view.canMoveTo(-1);
                            view.isKeyAvailable(-1);
                            view.message = data.toCharArray();
                            view.loadScene(30);
                            view.exitRequested = false;
                        } else {
                            view.setMessage(data, result);
                        }
                    }
                } else if (kind == taskCall) {
                    ensureNickname(view);

                    StringBuffer sb = new StringBuffer();
                    // Parses "id|text" or "id|text|param"; for example, "7|abc|x" gives 7, "abc"
                    // and "x", and text without a second bar leaves param null.
                    int startIdx = data.indexOf('|');
                    int endIdx = data.indexOf('|', startIdx + 1);
                    String param = null;
                    int requestId = Integer.parseInt(data.substring(0, startIdx));
                    String text;
                    if (endIdx != -1) {
                        text = data.substring(startIdx + 1, endIdx);
                        param = data.substring(endIdx + 1);
                    } else {
                        text = data.substring(startIdx + 1);
                    }

                    int result = Sprite.callRemote(requestId, text, param, sb);

                    // A non-negative result clears the view's pending scene.
                    if(!this.running && result >= 0) {
                        sb.toString();
                        view.pendingScene = -1;
                    }
                } else if (kind == taskRequest) {
                    ensureNickname(view);

                    StringBuffer sb = new StringBuffer();
                    String extra = null;
                    int startIdx = data.indexOf('|');
                    int endIdx = data.indexOf('|', startIdx + 1);
                    // Same layout as a call: "3|p" gives id 3, param "p" and extra null, while
                    // "3|p|e" adds extra "e".
                    int requestId = Integer.parseInt(data.substring(0, startIdx));
                    int pos;
                    String param;
                    if (endIdx != -1) {
                        pos = startIdx + 1;
                        startIdx = endIdx;
                        param = data.substring(pos, startIdx);
                        extra = data.substring(startIdx + 1);
                    } else {
                        pos = startIdx + 1;
                        startIdx = data.length();
                        param = data.substring(pos, startIdx);
                    }

                    int result = Sprite.callRemote(requestId, param, extra, sb);

                    if (!this.running) {
                        if (result >= 0) {
                            data = sb.toString();
                            // With no scene waiting, the reply text becomes the view's message and
                            // is shown; the operator communities SPR, CNG and NXT go through
                            // onAfterLoad instead of scene 45.
                            if(view.lastScene == -1) {
                                view.pendingScene = -1;
                                view.message = null;
                                if(data != null) {
                                    view.message = data.toCharArray();
                                } else {
                                    view.message = null;
                                }
                                if(view.getOperatorCommunity().equals("SPR") || view.getOperatorCommunity().equals("CNG") || view.getOperatorCommunity().equals("NXT")) {
                                    view.onAfterLoad();
                                } else {
                                    view.loadScene(45);
                                }
                            } else {
                                // With a scene waiting, this reply is not shown. The waiting id
                                // moves to pendingScene and is requested next with an empty
                                // payload; lastScene is now -1, so that reply is the one
                                // displayed.
                                view.pendingScene = view.lastScene;
                                view.lastScene = -1;
                                view.eventQueue.queueRequest(view.pendingScene, "", null, view);
                            }
                        } else {
                            // A negative result loads scene 44.
                            view.loadScene(44);
                        }
                    }
                }
            }

            return;
        }
    }

    // Reads the stored nickname once and updates the view when it differs from the current one.
    private void ensureNickname(GameView view) {
        // The flag is set only after a positive result while running is false, so a failed lookup
        // is retried by the next task that calls this.
        if (!nicknameSent) {
            StringBuffer buffer = new StringBuffer();
            int result = Sprite.callSimple("nickname", buffer);
            String nickname;
            if (!this.running && result > 0) {
                nickname = buffer.toString();
                // When the fetched name equals the view's current title text nothing changes;
                // otherwise the view's text is replaced and isKeyAvailable(-1) follows, as in the
                // nickname task.
                if (nickname != null && new String(view.getTitleText(false)).equals(nickname)) {
                    nicknameSent = true;
                } else {
                    view.text = nickname.toCharArray();
                    view.isKeyAvailable(-1);
                }

                nicknameSent = true;
            }
        }
    }

    /**
     * Starts the worker as soon as the queue is built, so tasks may be queued right away; the
     * thread waits until one arrives.
     */
    public RequestQueue() {
        new Thread(this).start();
    }
}
