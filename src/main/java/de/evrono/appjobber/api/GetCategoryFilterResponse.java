/*
 * Keeps status and message of a category request and, only for status 200, the categories parsed
 * from the raw reply.
 */
package de.evrono.appjobber.api;

import de.evrono.appjobber.helper.Category;

public class GetCategoryFilterResponse implements GenericResponse
{

    private int status;
    private String message;
    public Category[] categories;

    public static GetCategoryFilterResponse parse(String json, int status, String message)
    {
        GetCategoryFilterResponse result = new GetCategoryFilterResponse();

        result.status = status;
        result.message = message;

        // For any other status categories stays null, so status must be checked before reading it.
        if (status == 200)
        {
            result.categories = Category.parse(json);
        }

        return result;
    }

    @Override
    public int getStatus()
    {
        return status;
    }

    @Override
    public String getMessage()
    {
        return message;
    }

}
