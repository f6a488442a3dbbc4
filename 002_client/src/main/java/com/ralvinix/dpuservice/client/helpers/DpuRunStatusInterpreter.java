package com.ralvinix.dpuservice.client.helpers;

import com.ralvinix.dpuservice.client.exceptions.DpuServiceException;
import com.ralvinix.dpuservice.commons.entity.DpuRunStatus;
import com.ralvinix.dpuservice.commons.entity.DpuRunStatusBreak;
import com.ralvinix.dpuservice.commons.entity.DpuRunStatusDebugStep;
import com.ralvinix.dpuservice.commons.entity.DpuRunStatusEnd;
import com.ralvinix.dpuservice.commons.entity.DpuRunStatusError;
import com.ralvinix.dpuservice.commons.entity.DpuRunStatusIdle;
import com.ralvinix.dpuservice.commons.entity.DpuRunStatusRunning;

/**
 * Interprets the return of a DPU run command to build a Result. The point is to never return
 * a null result, and to expose unambiguous statuses.
 */
public class DpuRunStatusInterpreter {

    /**
     * Describe the cause of a DPU execution end.
     */
    public enum EndCause {
        /**
         * The DPU program reached its end.
         */
        END_OF_PROGRAM,
        /**
         * The DPU is running in debug mode and it stopped before the end of the program.
         */
        BREAKPOINT_REACHED,
        /**
         * The DPU is still running and did not end.
         */
        STILL_RUNNING,
        /**
         * The DPU has not run any program yet.
         */
        IDLE
    }

    /**
     * Describe the result of a DPU execution.
     */
    public static class Result {

        private final EndCause endCause;
        private final int lastThread;
        private final int lastPc;

        /**
         * Package-private: outside the helpers package, a Result can only be obtained through
         * fromStatus.
         */
        Result(EndCause endCause, int lastThread, int lastPc) {
            this.endCause = endCause;
            this.lastPc = lastPc;
            this.lastThread = lastThread;
        }

        public EndCause endCause() {return endCause;}

        public boolean dpuStillRunning() {
            return endCause == EndCause.STILL_RUNNING;
        }

        public boolean dpuProgramEnded() {
            return endCause == EndCause.END_OF_PROGRAM;
        }

        public boolean dpuBreakpointReached() {
            return endCause == EndCause.BREAKPOINT_REACHED;
        }

        public boolean dpuIdle() {
            return endCause == EndCause.IDLE;
        }

        public int lastThread() {
            return lastThread;
        }

        public int lastPc() {
            return lastPc;
        }
    }

    /**
     * The DPU run failed.
     */
    public static class DpuRunFailure extends DpuServiceException {
        private final int lastThread;
        private final int lastPc;

        DpuRunFailure(int lastThread, int lastPc, String errorMessage) {
            super(errorMessage);
            this.lastThread = lastThread;
            this.lastPc = lastPc;
        }

        /**
         * @return the identifier of the thread that caused the failure.
         */
        public int getLastThread() {
            return lastThread;
        }

        /**
         * @return the last program counter at the time of the failure.
         */
        public int getLastPc() {
            return lastPc;
        }
    }

    /**
     * Thrown when an idle status carries a non-zero PC.
     */
    public static class DpuInconsistentRunStatus extends DpuServiceException {
        DpuInconsistentRunStatus() {
            super("DPU has never run");
        }
    }

    /**
     * Maps each known status subtype to a Result or an exception. An error status always throws
     * DpuRunFailure carrying its thread and PC, so a failed run never comes back as a Result.
     */
    public static Result fromStatus(DpuRunStatus status) throws DpuInconsistentRunStatus, DpuRunFailure {
        if (status instanceof DpuRunStatusIdle) {
            // An idle DPU must report PC 0. Any other PC contradicts the idle status and is
            // rejected.
            if (status.lastPc() == 0)
                return new Result(EndCause.IDLE, status.lastThread(), status.lastPc());
            else
                throw new DpuInconsistentRunStatus();
        } else if (status instanceof DpuRunStatusRunning) {
            return new Result(EndCause.STILL_RUNNING, status.lastThread(), status.lastPc());
        } else if (status instanceof DpuRunStatusError) {
            DpuRunStatusError error = (DpuRunStatusError) status;
            throw new DpuRunFailure(error.lastThread(), error.lastPc(), error.error().message());
        } else if (status instanceof DpuRunStatusEnd) {
            return new Result(EndCause.END_OF_PROGRAM, status.lastThread(), status.lastPc());
        } else if (status instanceof DpuRunStatusBreak) {
            return new Result(EndCause.BREAKPOINT_REACHED, status.lastThread(), status.lastPc());
        } else if (status instanceof DpuRunStatusDebugStep) {
            // A debug step stop is reported the same way as a breakpoint, so callers cannot tell
            // the two apart through EndCause.
            return new Result(EndCause.BREAKPOINT_REACHED, status.lastThread(), status.lastPc());
        } else {
            // An unknown subtype, or a null status, lands here. It throws Error instead of
            // returning null, which keeps the never-null promise.
            throw new Error("BUG: could not interpret service run status '" + status + "'");
        }
    }
}
