/*
 * Provides the plumbing for a sync run: a factory that builds SyncCommand objects around one
 * SyncClient, holders that carry values such as the node name and the downloaded file from one
 * command to a later one, and a runner that executes queued commands in order. waitForTask bridges
 * to asynchronous NetworkCommand tasks and turns their result code into a SyncError of the
 * requested kind. The runner stops the main list at its first error but still runs every cleanup
 * command, and returns the last main result.
 */
package com.taltero.mobile.core.sync.porting.SharedAtokSy;

import com.taltero.mobile.core.common.LogHelper;

import app.net.NetworkCommand;
import atok.sync.SyncTaskProvider;
import common.SyncLog;
import dictionary.update.SyncClient;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

abstract class HandlerCallback {

    final int version = 1;

    protected SyncClient session;

    HandlerCallback(SyncClient cli) {
        session = cli;
    }

    /**
     * Builds a time-based name under the ATOKSync cache folder, for example prefix synctargetsvr
     * at 1000 ms gives synctargetsvr1000.tmp; it returns the File object without creating the
     * file.
     */
    static File createTempFile(final String fileprefixname) {
        final File cacheRoot = ModuleMessages.getCacheDir();
        final String filename = fileprefixname + System.currentTimeMillis() + ".tmp";

        // mkdir creates only the final folder, so this relies on the app cache directory already
        // existing.
        if (!cacheRoot.exists()) {
            if (cacheRoot.isFile()) {
                cacheRoot.delete();
            }
            cacheRoot.mkdir();
        }

        return new File(cacheRoot, filename);
    }

    /**
     * States 2, 4 and 5 count as finished; any other state keeps waitForTask polling.
     */
    private static boolean isFinished(NetworkCommand task) {
        final int state = task.getState();
        return state == 2 || state == 4 || state == 5;
    }

    // Starts the task and polls it until it finishes; a positive timeout cancels it once exceeded.
    static SyncError waitForTask(NetworkCommand task, int timeout, int resultType) {
        final long t = System.currentTimeMillis();

        // A task that refuses to start yields application code 3 without any polling.
        if (!task.start()) {
            return SyncError.fromApplication(3);
        }

        while (!isFinished(task)) {
            task.poll();
            try {
                Thread.sleep(1L);
            } catch (InterruptedException ignored) {
            }
            long dt = System.currentTimeMillis();
            // Example: with timeout 5000 the task is cancelled on the first round more than 5000
            // ms after start; the inner loop keeps polling until the cancel takes effect, then
            // client code 8 is returned.
            if (timeout > 0 && dt - t > timeout) {
                task.cancel();
                while (!isFinished(task)) {
                    task.poll();
                    try {
                        Thread.sleep(1L);
                    } catch (InterruptedException e) {
                        LogHelper.logWarningTagged(task.getClass().getName(), e.getLocalizedMessage());
                    }
                }
                return SyncError.fromClient(8);
            }
        }

        final int code = task.getResultCode();
        // resultType 2 builds a module error and 3 an HTTP error; 1 and any other value give an
        // application error.
        switch (resultType) {
            case 1:
            default:
                return SyncError.fromApplication(code);
            case 2:
                return SyncError.fromModule(code);
            case 3:
                return SyncError.fromHttp(code);
        }
    }

    interface SyncCommand {
        String getName();
        SyncError execute(SyncTaskProvider provider);
    }

    /**
     * Mutable box shared between commands built by CommandFactory: one command writes the value
     * and a later one reads it, so the writer must be queued first.
     */
    abstract static class TargetHolder {
        protected Object value;
        boolean used;

        public Object getValue() {
            return value;
        }

        void release() {
        }

        void markUsed() {
            used = true;
        }

        public void setValue(Object nVal) {
            value = nVal;
        }
    }

    static final class NodeStore extends TargetHolder {
        NodeStore(String base) {
            value = base;
        }
    }

    /**
     * Plain pair of a flag and a name handed to the lock-related commands.
     */
    static final class DownloadOption {
        boolean needsUpdate;
        String name;

        DownloadOption(boolean isBase, String newName) {
            needsUpdate = isBase;
            name = newName;
        }
    }

    static final class SyncCommandHolder extends TargetHolder {
        SyncCommandHolder(File cmdTarget) {
            value = cmdTarget;
        }
    }

    static final class CommandRunner {
        private final List commands = new LinkedList();
        private final List cleanupCommands = new LinkedList();
        private final SyncTaskProvider context;

        CommandRunner(SyncTaskProvider ctx) {
            context = ctx;
        }

        /**
         * Main and cleanup commands both pass through here, so any error marks the shared log
         * failed and adds an entry titled with the action and command names, noted as cancelled or
         * failed.
         */
        private SyncError runCommand(SyncCommand cmd, SyncLog log, String actionName) {
            final SyncError err = cmd.execute(context);
            if (err.isError()) {
                log.markFailed();
                log.append(actionName + " " + cmd.getName(),
                        err.isCancelled() ? "中止" : "失敗", err.getDescription());
            }
            return err;
        }

        void addCommand(SyncCommand cmd) {
            commands.add(cmd);
        }

        void addCleanup(SyncCommand cmd) {
            cleanupCommands.add(cmd);
        }

        /**
         * One SyncLog is begun per call and shared by all commands. Cleanup errors are logged but
         * not returned, so the result reflects only the main list, and it is NO_ERROR when that
         * list is empty.
         */
        SyncError runAll(String actionName) {
            var log = new SyncLog();
            log.begin();
            SyncError last = SyncError.NO_ERROR;
            var defner = commands.iterator();
            while (true) {
                if (!defner.hasNext()) {
                    break;
                }

                Object o = defner.next();
                last = runCommand((SyncCommand) o, log, actionName);
                if (last.isError()) {
                    break;
                }
            }

            final Iterator iter = cleanupCommands.iterator();
            while (iter.hasNext()) {
                final SyncCommand cmd = (SyncCommand) iter.next();
                runCommand(cmd, log, actionName);
            }

            return last;
        }
    }

    private static final class FinalizeCommand implements SyncCommand {
        private SyncParams state;

        private FinalizeCommand(SyncParams b) {
            state = b;
        }

        @Override
        public String getName() {
            return "データの終了処理";
        }

        @Override
        public SyncError execute(SyncTaskProvider pr) {
            LogHelper.logWarningTagged("ATOK Sync AP", "FinalizeCommand start: " + System.currentTimeMillis());

            // Each run replaces the stored params with a copy that keeps kind, total and done,
            // clears the string and object fields, and sets the last argument to 5.
            final SyncParams old = state;
            state = new SyncParams(old.kind, "", old.total, old.done, null, 5);
            return waitForTask(pr.createTask(state), 0, 2);
        }
    }

    private static final class PreProcessCommand implements SyncCommand {
        private final SyncClient session;
        private final int dataType;

        private PreProcessCommand(SyncClient sess, int type) {
            session = sess;
            dataType = type;
        }

        @Override
        public String getName() {
            return "前処理";
        }

        @Override
        public SyncError execute(SyncTaskProvider pr) {
            // The provider's task type is read as a module code; only when it is not an error does
            // the session switch to this command's data type.
            final SyncError aim = SyncError.fromModule(pr.getTaskType());
            if (aim.isError()) {
                return aim;
            }
            session.setDataType(dataType);
            return aim;
        }
    }

    static final class CommandFactory {
        private final SyncClient session;
        private final SyncParams state;
        private final int commandId;

        /**
         * conVer becomes the data type for the pre-process and directory-check commands, and the
         * shared params start with kind 1.
         */
        CommandFactory(SyncClient clnt, int conVer, int curVer, int total, int done) {
            session = clnt;
            commandId = conVer;
            state = new SyncParams(1, "", total, done, null, 0);
        }

        SyncCommand createDownload(NodeStore nodeNameStore, DownloadOption updateFlag) {
            return new NodeLockStateConfirmCommand(session, nodeNameStore, updateFlag);
        }

        CopyToMobileCommand createCopyToMobile(NodeStore nodeNameStore) {
            return new CopyToMobileCommand(session, nodeNameStore);
        }

        NodeDeleteCommand createMerge(String s) {
            return new NodeDeleteCommand(session, s);
        }

        /**
         * Marks the file holder as used before handing both holders to the new command, which
         * fills the file holder on a successful download.
         */
        DownloadCommand createDownloadCommand(NodeStore nsource, SyncCommandHolder fld) {
            nsource.release();
            fld.markUsed();
            return new DownloadCommand(session, nsource, fld);
        }

        SyncCommand createDeleteConnectedFile(SyncCommandHolder fld) {
            fld.release();
            return new DeleteConnectedFileCommand(fld);
        }

        SyncCommand createFinalize() {
            return new FinalizeCommand(state);
        }

        SyncCommand createPreProcess() {
            return new PreProcessCommand(session, commandId);
        }

        SyncCommand createGetHeadNode(NodeStore nodeNameStore) {
            nodeNameStore.markUsed();
            return new GetHeadNodeCommand(session, nodeNameStore);
        }

        NodeLockCommand createNodeLock(NodeStore nodeNameStore, DownloadOption updateFlag) {
            return new NodeLockCommand(session, nodeNameStore, updateFlag);
        }

        TangoMergeCommand createTangoMerge(SyncCommandHolder sync, StringPair server) {
            return new TangoMergeCommand(sync, server);
        }

        ApplyDataCommand createApply(NodeStore nodeNameStore, File file) {
            return new ApplyDataCommand(nodeNameStore, file);
        }

        TangoDirectoryCheckCommand createTangoDirectoryCheck() {
            return new TangoDirectoryCheckCommand(session, commandId);
        }

        UploadCommand createUpload(NodeStore head, String filepath) {
            return new UploadCommand(session, head, filepath);
        }
    }

    private static final class DeleteConnectedFileCommand implements SyncCommand {
        private final SyncCommandHolder target;

        private DeleteConnectedFileCommand(SyncCommandHolder tmpFld) {
            target = tmpFld;
        }

        /**
         * This text is used as the log entry title, and it reads the holder when the entry is
         * written, after execute has run.
         */
        @Override
        public String getName() {
            return "作業ファイルを削除できませんでした。対象ファイル：" + target.getValue();
        }

        @Override
        public SyncError execute(SyncTaskProvider provider) {
            LogHelper.logWarningTagged("ATOK Sync AP",
                    "DeleteConnectedFileCommand start: " + System.currentTimeMillis());

            final File tmp = (File) target.getValue();
            // An empty holder yields application code 3; otherwise the file is deleted and
            // NO_ERROR is returned whatever delete reports.
            if (tmp == null) {
                return SyncError.fromApplication(3);
            }
            tmp.delete();
            return SyncError.NO_ERROR;
        }
    }
}
