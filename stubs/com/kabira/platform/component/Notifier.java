// Stand-in for the node platform's component notifier: the node calls these at start-up and at
// shutdown; a component overrides the ones it needs.
package com.kabira.platform.component;

public abstract class Notifier {

    public void preConfigurationInitialize()
    {
    }

    public void postConfigurationTerminate()
    {
    }
}
