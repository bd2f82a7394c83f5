/*
 * Declares no members, so subclasses inherit nothing from it but the type.
 */
package com.calvitec.twonav;

public abstract class HttpRequest
{
}
