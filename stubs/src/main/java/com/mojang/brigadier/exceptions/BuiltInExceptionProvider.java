// Stand-in for Mojang Brigadier (host library): the standard exception kinds.
package com.mojang.brigadier.exceptions;

/**
 * Brigadier's interface also declares further kinds, such as doubleTooLow and readerExpectedBool,
 * which this stub leaves out.
 */
public interface BuiltInExceptionProvider {
    Dynamic2CommandExceptionType integerTooLow();
    Dynamic2CommandExceptionType integerTooHigh();
    Dynamic2CommandExceptionType longTooLow();
    Dynamic2CommandExceptionType longTooHigh();
    SimpleCommandExceptionType readerExpectedInt();
    DynamicCommandExceptionType readerInvalidInt();
    SimpleCommandExceptionType readerExpectedLong();
    DynamicCommandExceptionType readerInvalidLong();
    SimpleCommandExceptionType readerExpectedStartOfQuote();
    SimpleCommandExceptionType readerExpectedEndOfQuote();
    DynamicCommandExceptionType readerInvalidEscape();
    DynamicCommandExceptionType readerExpectedSymbol();
    SimpleCommandExceptionType dispatcherUnknownCommand();
    SimpleCommandExceptionType dispatcherUnknownArgument();
    SimpleCommandExceptionType dispatcherExpectedArgumentSeparator();
    DynamicCommandExceptionType dispatcherParseException();
}
