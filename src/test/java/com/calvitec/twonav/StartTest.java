package com.calvitec.twonav;

/** The start, run as a test: launch, a frame painted into the GL view, a tap reaching the engine. */
public class StartTest extends Start {
}
