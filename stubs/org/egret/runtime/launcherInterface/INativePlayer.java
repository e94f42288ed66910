// Stand-in for the Egret engine's player interface (outside code that no registry serves):
// only the nested callback type that the app implements.
package org.egret.runtime.launcherInterface;

public interface INativePlayer {
    interface INativeInterface {
        void callback(String message);
    }
}
