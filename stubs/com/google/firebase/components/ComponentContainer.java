// Stand-in for firebase-components' ComponentContainer: what a factory creates from (no lookups are called).
package com.google.firebase.components;

public interface ComponentContainer {
}
