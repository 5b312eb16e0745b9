// Stand-in for the application server's iteration configuration: the process settings of one iteration and its child iterations.
package com.ibm.team.process.common;

public interface IIterationConfiguration {

	IIterationConfiguration[] getChildIterations();
}
