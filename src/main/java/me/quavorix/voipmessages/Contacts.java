/*
 * A device contact as Pdu's contact index keeps it: display name, normalized number and the
 * lowercased phone-type label.
 */
package me.quavorix.voipmessages;

/** Device contacts. */
abstract class Contacts {
    /** One contact number. */
    static final class Entry {
        final String name, number, label;

        Entry(String name, String number, String label) {
            this.name = name;
            this.number = number;
            this.label = label;
        }
    }
}
