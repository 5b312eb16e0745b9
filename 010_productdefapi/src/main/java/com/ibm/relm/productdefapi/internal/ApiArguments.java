package com.ibm.relm.productdefapi.internal;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * Formats "varargs" arguments into a string. To use this class simply
 * specify a varargs array of alternating argument names and values.
 * Each value is formatted per its string representation. So:
 * <pre>
 * public void testMethod(String arg1, Uri arg2)
 * {
 *     ApiArguments formatter = new ApiArguments("arg1", arg1, "arg2", arg2);
 *     
 *     // Remainder of function uses formatter.
 * }
 * </pre> 
 * <p>
 * <strong>This class is not API and is subject to change in any way or disappear without notice.</strong>
 *
 */
public class ApiArguments
{
    private List<?>        arguments;
    private StringBuilder  builder = new StringBuilder();
    
    
    
    /**
     * Formats the arguments in the parameter list into a string
     * suitable for error reporting. A trailing name without a value
     * is ignored. <b>This constructor does not copy the parameter
     * array so do not modify it.</b>
     * 
     * @param arguments    a series of argument name and object value combinations
     */
    public ApiArguments(Object ... arguments)
    {
        // The array is wrapped, not copied. The formatted text below is built once, though, so
        // later changes to the array do not reach toString().
        this.arguments = Arrays.asList(arguments);
        
        // Append each name and value pair to the string builder.
        Iterator<?> iterator = this.arguments.iterator();
        for ( ; iterator.hasNext(); )
        {
            // A null name throws NullPointerException here, while values may be null.
            String typeName = iterator.next().toString();
            // A trailing name with no value is dropped. For example ("a", 1, "b", null, "c") gives
            // "    a=1\n    b=null\n".
            if (iterator.hasNext())
            {
                Object value = iterator.next();
                builder.append("    ").append(typeName).append('=');
                builder.append(value).append('\n');
            }
        }
    }
    
    
    
    /**
     * Returns the arguments as a series of indented 'argumentName=argumentValue'
     * strings, each followed by a newline.
     */
    @Override
    public String toString()
    {
        return builder.toString();
    }
}
