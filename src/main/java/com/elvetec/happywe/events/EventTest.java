package com.elvetec.happywe.events;

/**
 * Field-less marker type that carries no data beyond its class.
 */
public class EventTest {
}
