/* Stand-in for the platform's AppStarter: run once when the application starts (the host runs them). */
package kd.bos.framework.lifecycle.appstart;

public interface AppStarter {
    void start();
}
