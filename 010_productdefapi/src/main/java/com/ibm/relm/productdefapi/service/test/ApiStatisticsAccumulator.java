package com.ibm.relm.productdefapi.service.test;

import com.ibm.relm.productdefapi.internal.ApiMonitor;
import com.ibm.relm.productdefapi.internal.ProductDefinitionUtils;

import java.text.MessageFormat;

/**
 * Accumulate API statistics, in particular number and duration of calls.
 */
class ApiStatisticsAccumulator {

    /** Name used to identify the set of API calls being accumulated for reporting purposes. */
    private String name;

    /** Total number of milliseconds spent on API calls. */
    private long totalDurationMillis = 0;

    /** Number of API calls that were included in the accumulation. */
    private int numberOfOperations = 0;



    /**
     * Construct an accumulator.
     * 
     * @param name the name of the set of API calls for which statistics will be accumulated; identifies the accumulator
     * if the latter is to participate in a multi-accumulator report.
     */
    ApiStatisticsAccumulator(String name) {

        // Rejecting null here keeps getReport from printing "null" as the name.
        if (name == null) {
            throw new NullPointerException("null name");
        }

        this.name = name;
    }



    /**
     * Obtain the name used by the constructor.
     * 
     * @return see above.
     */
    String getName() {
        return name;
    }



    /**
     * Add a contribution from the most recently called API.
     */
    void accumulate() {

        ApiMonitor apiMonitor = ProductDefinitionUtils.getApiMonitor();
        // This must be called once right after each API call. Calling it again before the next
        // call counts the same operation twice.
        totalDurationMillis += apiMonitor.getMostRecentlyCompletedApiOperation().getApiExecutionMillis();
        ++numberOfOperations;
    }



    /**
     * Get a report in the form of a string, which may contain new line characters, of the statistics accumulated so far.
     * 
     * @return see above.
     */
    String getReport() {

        StringBuilder builder = new StringBuilder();
        builder.append("Accumulated API statistics for " + name + '\n');

        // This branch also prevents a division by zero in the average.
        if (numberOfOperations == 0) {
            builder.append("    No API calls were made.\n");
        }
        else {
            // Integer division truncates. For example, 1000 ms over 3 calls gives 333.
            long averageMillis = totalDurationMillis / numberOfOperations;            
            // The choice pattern prints "One call" for 1 and "N calls" for 2 and above. Zero is
            // handled above, and large counts get locale grouping, such as "1,234 calls".
            builder.append(MessageFormat.format("    {0,choice,1#One call|2#{0} calls}, with total time {1} seconds\n    Average time per call is {2} seconds.\n",
                                                numberOfOperations,
                                                    getTimeSeconds(totalDurationMillis),
                                                    getTimeSeconds(averageMillis)
                                   ));
        }

        return builder.toString();
    }



    /**
     * Convert milliseconds to time in seconds, returning the latter to 3 decimal places.
     * 
     * @param timeMs the time in milliseconds.
     * 
     * @return see above.
     */
    private static String getTimeSeconds(long timeMs) {
        // Convert to seconds; the result is then formatted to 3 decimal places.
        double time = timeMs / 1000.0;
        // String.format uses the default locale, so the decimal separator may be a comma.
        return String.format("%1.3f", time);
    }

}
