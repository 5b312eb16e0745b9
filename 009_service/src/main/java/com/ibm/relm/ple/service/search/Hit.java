/*
 * Immutable search result holding the graph and subject URIs, a relevance score and a depth. The
 * three-argument constructor sets depth to 0.
 */
package com.ibm.relm.ple.service.search;

class Hit
{
    public final String subject, graph;
    public final float score;
    public final int depth;

    Hit(String graph, String subject, float score, int depth)
    {
        this.graph = graph;
        this.subject = subject;
        this.score = score;
        this.depth = depth;
    }

    Hit(String graph, String subject, float score)
    {
        this(graph, subject, score, 0);
    }

    @Override
    public String toString()
    {
        // A hit whose subject equals its graph prints once, for example hit:<g>. Otherwise both
        // are printed, for example hit:<g><s>.
        if (this.subject.equals(this.graph))
            return new StringBuilder("hit:<").append(this.graph).append(">").toString();
        else
            return new StringBuilder("hit:<").append(this.graph).append("><").append(this.subject).append(">").toString();
    }
}
