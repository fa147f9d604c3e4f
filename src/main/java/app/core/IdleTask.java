/*
 * Task that SmsSender posts for taskState 1; its run does nothing.
 */
package app.core;

final class IdleTask implements Runnable {

    final SmsSender owner;

    IdleTask(SmsSender smsSender) {
        owner = smsSender;
    }

    @Override
    public final void run() {
    }
}
