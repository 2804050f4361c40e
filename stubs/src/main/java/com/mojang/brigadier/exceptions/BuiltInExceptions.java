// Stand-in for the brigadier library, written from the mod's callers.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;

/** The errors that the reader, the argument types and the dispatcher raise. */
public class BuiltInExceptions {
    private static final Dynamic2CommandExceptionType TOO_LOW = new Dynamic2CommandExceptionType(
        (found, min) -> new LiteralMessage("Value must not be less than " + min + ", found " + found));
    private static final Dynamic2CommandExceptionType TOO_HIGH = new Dynamic2CommandExceptionType(
        (found, max) -> new LiteralMessage("Value must not be more than " + max + ", found " + found));
    private static final DynamicCommandExceptionType LITERAL_INCORRECT = new DynamicCommandExceptionType(
        expected -> new LiteralMessage("Expected literal " + expected));
    private static final SimpleCommandExceptionType EXPECTED_START_OF_QUOTE = simple("Expected quote to start a string");
    private static final SimpleCommandExceptionType EXPECTED_END_OF_QUOTE = simple("Unclosed quoted string");
    private static final DynamicCommandExceptionType INVALID_ESCAPE = new DynamicCommandExceptionType(
        character -> new LiteralMessage("Invalid escape sequence '" + character + "' in quoted string"));
    private static final DynamicCommandExceptionType INVALID_BOOL = new DynamicCommandExceptionType(
        value -> new LiteralMessage("Invalid bool, expected true or false but found '" + value + "'"));
    private static final SimpleCommandExceptionType EXPECTED_BOOL = simple("Expected bool");
    private static final DynamicCommandExceptionType INVALID_NUMBER = new DynamicCommandExceptionType(
        value -> new LiteralMessage("Invalid number '" + value + "'"));
    private static final SimpleCommandExceptionType EXPECTED_NUMBER = simple("Expected number");
    private static final DynamicCommandExceptionType EXPECTED_SYMBOL = new DynamicCommandExceptionType(
        symbol -> new LiteralMessage("Expected '" + symbol + "'"));
    private static final SimpleCommandExceptionType UNKNOWN_COMMAND = simple("Unknown command");
    private static final SimpleCommandExceptionType UNKNOWN_ARGUMENT = simple("Incorrect argument for command");
    private static final SimpleCommandExceptionType EXPECTED_SEPARATOR =
        simple("Expected whitespace to end one argument, but found trailing data");
    private static final DynamicCommandExceptionType PARSE_EXCEPTION = new DynamicCommandExceptionType(
        message -> new LiteralMessage("Could not parse command: " + message));

    private static SimpleCommandExceptionType simple(String message) {
        return new SimpleCommandExceptionType(new LiteralMessage(message));
    }

    /**
     * One type serves every bound check here, with messages that begin "Value"; brigadier itself
     * has a pair per number type (doubleTooLow, floatTooLow, integerTooLow, longTooLow and the
     * matching TooHigh ones), each naming its type in the message.
     */
    public Dynamic2CommandExceptionType numberTooLow() {
        return TOO_LOW;
    }

    public Dynamic2CommandExceptionType numberTooHigh() {
        return TOO_HIGH;
    }

    public DynamicCommandExceptionType literalIncorrect() {
        return LITERAL_INCORRECT;
    }

    public SimpleCommandExceptionType readerExpectedStartOfQuote() {
        return EXPECTED_START_OF_QUOTE;
    }

    public SimpleCommandExceptionType readerExpectedEndOfQuote() {
        return EXPECTED_END_OF_QUOTE;
    }

    public DynamicCommandExceptionType readerInvalidEscape() {
        return INVALID_ESCAPE;
    }

    public DynamicCommandExceptionType readerInvalidBool() {
        return INVALID_BOOL;
    }

    public SimpleCommandExceptionType readerExpectedBool() {
        return EXPECTED_BOOL;
    }

    /**
     * This one and readerExpectedNumber cover all numbers in this stub, where brigadier has
     * readerInvalidInt, readerInvalidLong, readerInvalidDouble and readerInvalidFloat, each with a
     * matching readerExpected method.
     */
    public DynamicCommandExceptionType readerInvalidNumber() {
        return INVALID_NUMBER;
    }

    public SimpleCommandExceptionType readerExpectedNumber() {
        return EXPECTED_NUMBER;
    }

    public DynamicCommandExceptionType readerExpectedSymbol() {
        return EXPECTED_SYMBOL;
    }

    public SimpleCommandExceptionType dispatcherUnknownCommand() {
        return UNKNOWN_COMMAND;
    }

    public SimpleCommandExceptionType dispatcherUnknownArgument() {
        return UNKNOWN_ARGUMENT;
    }

    public SimpleCommandExceptionType dispatcherExpectedArgumentSeparator() {
        return EXPECTED_SEPARATOR;
    }

    public DynamicCommandExceptionType dispatcherParseException() {
        return PARSE_EXCEPTION;
    }
}
