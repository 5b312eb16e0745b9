package com.ibm.relm.productdefapi.internal;

/**
 * Stores describe query specific entries into a {@link ApiOperation}.
 * 
 */
class ApiDescribeQueryEntry extends ApiQuerySearchEntry
{
    ApiDescribeQueryEntry(ApiOperation apiOperation, String description, String queryText)
    {
        super(apiOperation, description, queryText);
    }



    @Override
    String getOperationName()
    {
        return "describe query"; //$NON-NLS-1$
    }



    @Override
    String getHeaderForReport(String queryName)
    {
        StringBuilder builder = new StringBuilder();
        builder.append("Describe query");
        
        if (queryName != null)
        {
            // A space is added before the quote, so the name "q1" gives Describe query "q1"
            // followed by a newline.
            builder.append(' ').append('"').append(queryName).append('"');
        }
        
        builder.append('\n');
        return builder.toString();
    }
}
