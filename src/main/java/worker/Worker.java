package worker;

import callback.Callback;

public final class Worker {

    /**
     * A unit of work run by an ActionTask.
     */
    public interface Job extends Callback {
    }
}
