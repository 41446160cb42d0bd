/*
 * Launches an external results viewer process for each model file and talks to it over a loopback
 * socket. A static initializer binds a server socket to a free port and starts a listener thread.
 * Each launched process gets a random commId on its command line, and when it connects back and
 * sends that id, the listener attaches the socket to the matching ResultsProcess. Processes are
 * kept in s_runningBehemoths, keyed by model filename, and every access synchronizes on that map.
 * A second run for the same filename refreshes the running viewer instead of launching another,
 * and a watcher thread removes and closes the entry when the process exits.
 */
package merlin.actions;

import inferno.io.FileUtil;

import java.awt.Dimension;
import java.awt.Point;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

import javax.swing.JFrame;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.Version;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;

import thunderheadeng.gui.Application;
import thunderheadeng.util.Win32Native;

public class Behemoth extends AMerlinOp {
    
    public static final UIHook UI_HOOK = new UIHook(new Behemoth(), Intl.intl("View 3D &Results...") + ",-," + Intl.intl("View 3D Results"), guiUtil.loadMerlinIcon("pf_results_16.png"));
    
    /**
     * Port of the listener socket, or -1 when it could not be created; -1 stops the listener
     * thread from starting and leaves out the socket arguments and socket mode.
     */
    private static final int s_commPort;
    
    static {
        // Binding happens in the constructor, so the port is known before any process is launched;
        // the thread starts only when binding succeeded, because run calls accept on the socket.
        ClientListener cl = new ClientListener();
        
        s_commPort = cl.getCommPort();
        
        if(s_commPort != -1) {
            new Thread(cl).start();
        }
    } 

    /**
     * The id values, not the ordinals, are what is written to the client as the first int of each
     * message.
     */
    private static enum ClientCommand {
        REFRESH(0),
        GET_PID(1),
        LOAD_RESULTS(2);
        
        public final int id;
        
        private ClientCommand(int id) {
            this.id = id;
        }
    }
    
    private static class ClientListener implements Runnable {
        
        private final int d_commPort;
        private final ServerSocket d_serverSkt;
        
        public ClientListener() {
            ServerSocket serverSkt = null;
            int commPort = -1;
            
            try {
                // Port 0 lets the OS choose any free port, a backlog of 0 means the default, and
                // getByName(null) is the loopback address, so only local processes can connect.
                serverSkt = new ServerSocket(0, 0, InetAddress.getByName(null));
                commPort = serverSkt.getLocalPort();
            } 
            catch (IOException e) {
                System.err.println("[0x23489f] Failed creating a ServerSocket for results refreshing.");
                e.printStackTrace();
            }
            
            // The fields are final, so they are assigned once after the try; on failure the socket
            // stays null and the port stays -1.
            d_serverSkt = serverSkt;
            d_commPort = commPort;
        }
        
        public int getCommPort() {
            return d_commPort;
        }
        
        @Override
        public void run() {
            // The loop has no exit; any exception, including one from accept, is logged and
            // followed by a one-second pause before retrying.
            while(true) {
                try {
                    Socket skt = d_serverSkt.accept();
                    // The client must send its commId first, as a 4-byte big-endian int; readInt
                    // blocks until it arrives.
                    int  in = new DataInputStream(skt.getInputStream()).readInt();
                    
                    // The map lock is held while connecting, so the watcher thread cannot remove
                    // the process mid-handshake; onConnect callbacks also run inside this lock.
                    synchronized(s_runningBehemoths) {
                        for(ResultsProcess rp : s_runningBehemoths.values()) {
                            if(rp.commId == in) {
                                // connect returns false when that process already has a socket, so
                                // the search goes on to other entries; a socket whose id matches
                                // nothing is attached to no process.
                                if(rp.connect(skt)) {
                                    break; // Break out of trying to connect a socket to a process
                                }
                            }
                        }
                    }
                }
                catch(Exception e) {
                    System.err.println("[0x6723f] Failed trying to accept a results client. Trying again in 1 second.");
                    e.printStackTrace();
                    
                    try {
                        Thread.sleep(1000);
                    } 
                    catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
        
    }
    
    /**
     * Per-launch state: the OS process, its commId, and a socket and streams that are null until
     * the client connects back and again after close. Every method synchronizes on the instance,
     * so commands, connect and close never interleave on the streams.
     */
    private static class ResultsProcess {
        public final Process process;
        public final int commId;

        public Socket resultsSocket;
        
        public DataOutputStream out;
        public DataInputStream in;
        
        /**
         * Callbacks queued before the socket arrives; connect runs them once and then clears the
         * list.
         */
        public List<Consumer<ResultsProcess>> onConnect;
        
        public ResultsProcess(Process p, int commId) {
            this.process = p;
            this.commId = commId;

            onConnect = new ArrayList<>();
            
            resultsSocket = null;

            out = null;
            in = null;
        }

        /**
         * When already connected, fn runs at once on the caller's thread; otherwise it is deferred
         * until connect runs on the listener thread.
         */
        public synchronized void onConnect(Consumer<ResultsProcess> fn) {
            if(resultsSocket != null) {
                fn.accept(this);
            }
            else {
                onConnect.add(fn);
            }
        }

        /**
         * Returns false when already connected or when opening the streams fails; on failure the
         * socket is not stored, so a later connection with the same id can still attach.
         */
        public synchronized boolean connect(Socket skt) {
            if(resultsSocket != null) {
                return false;
            }
            
            try {
                // Output is buffered, so every writer must flush after each message.
                out = new DataOutputStream(new BufferedOutputStream(skt.getOutputStream()));
                in = new DataInputStream(skt.getInputStream());

                resultsSocket = skt;

                // The callbacks run while this object's lock is held; they can still call call and
                // openFile because Java monitors are reentrant.
                for(Consumer<ResultsProcess> c : onConnect) {
                    c.accept(this);
                }
                onConnect.clear();

                return true;
            }
            catch(IOException e) {
                e.printStackTrace();

                out = null;
                in = null;

                return false;
            }
        }

        public synchronized void close() {
            if(resultsSocket != null) {
                try {
                    resultsSocket.close();
                }
                catch(IOException e) {
                    e.printStackTrace();
                }

                // With the socket cleared, run, openFile and call return early from now on.
                resultsSocket = null;

                out = null;
                in = null;
            }
        }
        
        /**
         * Writes the command id and flushes without reading any reply; does nothing when not
         * connected.
         */
        public synchronized void run(ClientCommand cmd) {
            if(resultsSocket == null) return;
            
            try {
                out.writeInt(cmd.id);
                out.flush();
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * The message is the LOAD_RESULTS id followed by the path from writeUTF, which adds a
         * 2-byte length prefix; nothing is sent when not connected or when the file is missing.
         */
        public synchronized void openFile(File f) {
            if(resultsSocket == null) return;
            if(! f.exists()) return;

            try {
                out.writeInt(ClientCommand.LOAD_RESULTS.id);
                out.writeUTF(f.getPath());
                out.flush();
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Sends cmd and reads one int reply only when retType is Integer; returns null when
         * disconnected, on IOException, or for any other retType, though the command is still sent
         * then. For example, call(GET_PID, Integer.class) returns the viewer's PID.
         */
        @SuppressWarnings("unchecked")
        public synchronized <T> T call(ClientCommand cmd, Class<T> retType) {
            if(resultsSocket == null) return null;
            
            try {
                out.writeInt(cmd.id);
                out.flush();

                if(retType.equals(Integer.class)) {
                    return (T)Integer.valueOf(in.readInt());
                }
            }
            catch(IOException e) {
            }
            
            return null;
        }
    }
    
    /**
     * Maps each model filename to its running viewer; HashMap accepts a null filename as a key.
     */
    private static final Map<String, ResultsProcess> s_runningBehemoths = new HashMap<>();
    
    /**
     * Attempts to find the default results file to match a mrml file
     * @param mrmlAbs Absolute path to the mrml file.
     * @return The default results file or null if a default doesn't exist.
     */
    private static File getDefaultFile(String mrmlAbs) {
        if(mrmlAbs != null) {
            File mrml = new File(mrmlAbs);
            
            // getPath gives the File's normalized form of the path before its root name is taken.
            mrmlAbs = mrml.getPath();
            
            String root = InfernoUtil.rootFn(mrmlAbs);
            return FileUtil.getResultsFn(mrml.getParentFile(), root);
        }
        else {
            return null;
        }
    }
    
    /**
     * Adds argName and arg as two separate arguments only when arg is non-null and names an
     * existing file; otherwise args is unchanged.
     */
    private static void getFileArg(String argName, String arg, List<String> args) {
        if(arg != null) {
            File f = new File(arg);
            
            if(! f.exists()) return;
            
            args.add(argName);
            args.add(arg);
        }
    }
    
    @Override
    public void run(final MerlinApp app, MerlinData data) {
        
        // The filename is read under the data read lock, and the lock is released before the
        // launch starts.
        data.beginRead();
        
        String filename;
        
        try {
            filename = data.filename;
        }
        finally {
            data.endRead();
        }
        
        run(filename);
    }
    
    public static void run(String filename) {
        synchronized(s_runningBehemoths) {
            // An existing viewer is reused, not relaunched. call blocks for the PID while the map
            // lock is held, and allowSetForegroundWindow lets that process bring its window to the
            // front. If the viewer has not connected yet, pid is null, no REFRESH is sent, and the
            // method still returns without launching.
            if(s_runningBehemoths.containsKey(filename)) {
                ResultsProcess rp = s_runningBehemoths.get(filename);
                
                Integer pid = rp.call(ClientCommand.GET_PID, Integer.class);
                
                if(pid != null) {
                    Win32Native.allowSetForegroundWindow(pid.intValue());
                    rp.run(ClientCommand.REFRESH);
                }
                
                return;
            }
            
            Runtime rt = Runtime.getRuntime();
            
            try {
                
                // Socket mode needs both a working listener and the preference; in socket mode the
                // results file is sent after the client connects instead of being passed as -r.
                boolean openThroughSocket = s_commPort != -1 && MerlinPrefs.getBoolean(MerlinPrefs.OPEN_RESULTS_THROUGH_SOCKET);
                
                List<String> args = new ArrayList<>();
                args.add(getBehemothLoc());
                
                if(MerlinApp.isDev()) {
                    args.add("-debug");
                }
                
                File defaultFile = getDefaultFile(filename);                
                
                if(defaultFile != null && ! openThroughSocket) {
                    getFileArg("-r", defaultFile.getPath(), args);
                }
                
                args.add("-locale");
                args.add(Locale.getDefault().toString());
                
                JFrame mf = MerlinApp.getApp().getMainFrame();
                Point p = mf.getLocationOnScreen();
                Dimension d;
                
                // When the frame is maximized on both axes, Integer.MAX_VALUE is sent as the width
                // and height instead of the frame's size.
                if((mf.getExtendedState() & JFrame.MAXIMIZED_BOTH) == JFrame.MAXIMIZED_BOTH) {
                    d = new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
                }
                else {
                    d = mf.getSize();
                }
                
                args.add("-x");
                args.add(Integer.toString(p.x));
                args.add("-y");
                args.add(Integer.toString(p.y));
                args.add("-w");
                args.add(Integer.toString(d.width));
                args.add("-h");
                args.add(Integer.toString(d.height));
                
                // Identifies the results client when it connects back to the listener socket
                final int commId = new SecureRandom().nextInt(Integer.MAX_VALUE);
                
                // The commid and commport are passed only when the listener exists; without them
                // the viewer has no port to connect to, and rp never gets a socket.
                if(s_commPort != -1) {
                    args.add("-commport");
                    args.add(Integer.toString(s_commPort));
                    args.add("-commid");
                    args.add(Integer.toString(commId));
                }
                
                System.out.println(args);
                
                // The array form of exec passes each element as a separate argument, so paths
                // containing spaces need no quoting.
                final Process p1 = rt.exec(args.toArray(new String[args.size()]));
                
                // The child's stdout and stderr go to Pipe instances on their own threads,
                // targeting System.out and System.err; an undrained child pipe can stall the
                // child.
                Pipe pipe = new Pipe(p1.getInputStream(), System.out);
                new Thread(pipe).start();
                
                pipe = new Pipe(p1.getErrorStream(), System.err);
                new Thread(pipe).start();
                
                final ResultsProcess rp = new ResultsProcess(p1, commId);
                
                // The callback is queued before rp is put in the map, all under the map lock, so
                // the listener cannot find rp before the callback is there. When it runs, it
                // fetches the PID, lets that process take the foreground, then sends LOAD_RESULTS.
                if(openThroughSocket && defaultFile != null && defaultFile.exists()) {
                    final File af = defaultFile;
                    
                    rp.onConnect(psR -> {
                        Integer pid = psR.call(ClientCommand.GET_PID, Integer.class);
                        
                        if(pid != null) {
                            Win32Native.allowSetForegroundWindow(pid.intValue());
                        }
                        
                        psR.openFile(af);
                    });
                }

                s_runningBehemoths.put(filename, rp);
                
                // After the process exits, or the wait is interrupted, this thread removes the
                // filename's entry and closes its socket, so the next run for that file launches a
                // new viewer.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            p1.waitFor();
                        } 
                        catch (InterruptedException e1) {
                        }

                        synchronized(s_runningBehemoths) {
                            final ResultsProcess finished = s_runningBehemoths.remove(filename);
                            
                            if(finished != null) {
                                finished.close();
                            }
                        }
                    }
                }.start();
            } 
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Builds candidate names in order. On 64-bit, the PathfinderResults64 names come first and the
     * Behemoth64 names after them, then the Behemoth names on every platform; the _d names are
     * tried only when the system property "debug" is set. For example, a 64-bit run without debug
     * tries PathfinderResults64.exe, Behemoth64.exe and Behemoth.exe in the install directory, or
     * under an empty parent path when that is null. Returns the first existing absolute path, or
     * null when none exists.
     */
    private static String getBehemothLoc() {
        Application app = Application.getApp();
        
        String includeHome = app.getInstallDir();
        
        if(includeHome == null) {
            includeHome = "";
        }
        
        List<String> fnAttempts = new ArrayList<>();
        
        boolean debug = System.getProperty("debug") != null;
        
        if(Version.is64Bit()) {
            if(debug) {
                fnAttempts.add("PathfinderResults64_d.exe");
            }
            fnAttempts.add("PathfinderResults64.exe");
            if(debug) {
                fnAttempts.add("Behemoth64_d.exe");
            }
            fnAttempts.add("Behemoth64.exe");
        }
        
        if(debug) {
            fnAttempts.add("Behemoth_d.exe");
        }
        fnAttempts.add("Behemoth.exe");
        
        for(String s : fnAttempts) {
            File test = new File(includeHome, s);

            if(test.exists()) {
                System.out.println("Behemoth Loc: " + test.getAbsolutePath());
                return test.getAbsolutePath();
            }
        }
        
        assert(false);
        return null;
    }

}
