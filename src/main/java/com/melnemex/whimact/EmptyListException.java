package com.melnemex.whimact;

/*
Exception class for the empty List Exception
 */

public class EmptyListException extends Exception{
}
