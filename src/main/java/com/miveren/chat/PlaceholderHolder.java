/*
 * Empty package-private class with no fields or methods.
 */
package com.miveren.chat;

class PlaceholderHolder {
}
