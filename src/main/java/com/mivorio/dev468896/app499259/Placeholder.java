/*
 * Declares an empty final class with no fields or methods.
 */
package com.mivorio.dev468896.app499259;

public final class Placeholder
{
}
