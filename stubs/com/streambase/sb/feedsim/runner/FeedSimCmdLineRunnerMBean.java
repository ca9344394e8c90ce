// Stand-in for the feed simulator's runner: the operations and attributes of its MBean.
package com.streambase.sb.feedsim.runner;

import org.eclipse.core.runtime.MultiStatus;

public interface FeedSimCmdLineRunnerMBean {
    void InitSimulation();

    void SetStreambaseURIString(String uri);

    void SetSimulationURIString(String uri);

    void SetMaxTime(Long seconds);

    void SetMaxTuples(Long tuples);

    void SetSpeedupFactor(double factor);

    void SetRunAsFastAsPossible(Boolean fast);

    void SetParentTupleBufferSize(int size);

    void SetParentFillTupleBuffer(boolean prefill);

    MultiStatus validateSimulationAgainstApplication();

    void StartSimulation();

    void PauseSimulation();

    void ResumeSimulation();

    void StopSimulation();

    boolean getIsRunning();

    boolean getIsPaused();

    Long GetTuplesProcessed();

    Double GetTupleRate();

    void SetTupleRate(double rate);
}
