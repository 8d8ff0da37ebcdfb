/*
 * Builds and reads an MQTT SUBSCRIBE packet body. encode first optionally writes a properties
 * block holding the subscription identifier. It then splits and validates the topic filter list,
 * matches QoS values to filters, and writes each filter followed by its option byte before the
 * base class encodes. readBody skips the leading two-byte field and any properties block, keeping
 * the rest as raw bytes.
 */
package NorvaNo;

import java.util.Vector;

public class SubscribePacket extends MqttPacket {
    private boolean autoQos;
    private String topicFilters;
    private String topicList;
    private String separator;
    private String[] filters;
    private int[] qosLevels;
    private byte[] remainder;
    private boolean hasSubscriptionId = false;
    private int subscriptionId;
    /**
     * Per-filter option bits, combined with each filter's QoS in encode.
     */
    private byte[] options;

    public String getTopicList() {
        return this.topicList;
    }

    public String[] getFilters() {
        return this.filters;
    }

    public int[] getQosLevels() {
        return this.qosLevels;
    }

    public byte[] getRemainder() {
        return this.remainder;
    }

    public void readBody(MqttPacket tokenizer) {
        // remaining counts unread body bytes; the two-byte field read first is consumed and
        // discarded.
        int remaining = tokenizer.getLength();
        tokenizer.readShort();
        remaining -= 2;
        if (hasSubscriptionId) {
            // The properties block is measured by stream position, so a length prefix of any width
            // is subtracted; for example, a 1-byte prefix of 3 plus 3 bytes removes 4.
            int before = tokenizer.getPosition();
            int length = tokenizer.readVarInt();
            if (length > 0) {
                tokenizer.readBytes(length);
            }
            int after = tokenizer.getPosition();
            remaining -= after - before;
        }
        // Everything after those fields is stored unparsed in remainder.
        byte[] extraData = tokenizer.readBytes(remaining);
        remainder = extraData;
    }

    public void decode(MqttPacket data) {
        this.readBody(data);
    }

    private String[] parseTopicFilters(String filterList, String separator) {
        // An empty or null list is rejected before splitting; the filters are then validated in
        // order, so the first invalid one raises the error.
        if (filterList == null || filterList.length() == 0) {
            throw new ZlibFormatException(503, "Must supply at least one topic filter.");
        }
        String[] filters = this.splitTopics(filterList, separator);
        for (int i = 0; i < filters.length; ++i) {
            validateTopicFilter(filters[i]);
        }
        return filters;
    }

    private int[] parseQos(String qosString) {
        String[] qos = ByteUtils.split(qosString, ",", true, false);
        int[] qosLevels = new int[qos.length];
        for (int i = 0; i < qosLevels.length; ++i) {
            qosLevels[i] = ByteUtils.parseInt(qos[i]);
            // Each value must be 0, 1 or 2; for example, '1,3' fails on 3.
            if (qosLevels[i] > 2 || qosLevels[i] < 0) {
                throw new ZlibFormatException(505, "Invalid QoS '" +
                        qosLevels[i] + "' in '" + qosString +
                        "'; must be 0, 1, or 2.");
            }
        }
        return qosLevels;
    }

    private String[] splitTopics(String topicFilters, String separator) {
        Vector<String> topicVec = new Vector<String>();
        int delimOff = 0;
        // Empty segments are dropped; for example, 'a;;b' with ';' yields a and b, and a trailing
        // separator adds nothing.
        while ((delimOff = topicFilters.indexOf(separator)) >= 0) {
            if (delimOff > 0) {
                topicVec.add(topicFilters.substring(0, delimOff));
                topicFilters = topicFilters.substring(delimOff);
            }
            topicFilters = topicFilters.substring(separator.length());
        }
        if (topicFilters.length() > 0) {
            topicVec.add(topicFilters);
        }
        String[] topics = topicVec
                .toArray(new String[0]);
        return topics;
    }

    private void validateTopicFilter(String filter) {
        int length = ByteUtils.toBytes(filter).length;
        // The bound is checked on the length of the array ByteUtils.toBytes returns, not on the
        // char count.
        if (length < 1 || length > 65535) {
            throw new ZlibFormatException(503, "Topic filter must be between '1' and '65535' characters long.");
        }
        if (filter.contains("#")) {
            // '#' must be last and follow '/', unless the filter is just '#'. For example, 'a/#'
            // passes, while 'a#' and '#/a' fail; the short-circuit keeps charAt from reading
            // before the start.
            if (filter.length() == 1) {
                // Only "#" character
                return;
            }
            int i = filter.indexOf("#");
            if (filter.length() - 1 != i
                    || filter.charAt(i - 1) != '/') {
                throw new ZlibFormatException(503, "Invalid usage of '#' wildcard in topic filter.");
            }
        }
        char[] topicChars = filter.toCharArray();
        int numChars = topicChars.length;
        for (int i = 0; i < numChars; i++) {
            char prev = (i - 1 >= 0) ? topicChars[i - 1] : '\0';
            char next = (i + 1 < numChars) ? topicChars[i + 1] : '\0';
            // '+' must fill a whole level: each neighbour may only be '/' or the string boundary,
            // written as '\0'. For example, 'a/+/b' passes and 'a+' fails.
            if (topicChars[i] == '+') {
                if ((prev != '/' && prev != '\0')
                        || (next != '/' && next != '\0')) {
                    throw new ZlibFormatException(503, "Invalid usage of '+' wildcard in topic filter.");
                }
            }
        }
    }

    @Override
    public byte[] encode() {
        // Fields are written only while getLength is negative; otherwise super.encode runs without
        // writing them.
        if (this.getLength() < 0) {
            // When autoQos is set, no QoS or option byte follows any filter.
            boolean addQos = !this.autoQos;
            if (this.hasSubscriptionId) {
                ProtoWriter qyWriter = new ProtoWriter();
                PropertyList props = new PropertyList();
                PropertyList vals = new PropertyList();
                // A subscription ID of 0 or less writes an empty property list.
                if (this.subscriptionId > 0) {
                    props.addName("SubscriptionIdentifier");
                    vals.addValue(this.subscriptionId);
                }
                PropertyWriter.write(qyWriter, props, vals);
                byte[] propertyBytes = qyWriter.toByteArray();
                super.writeBytes(propertyBytes);
            }
            this.filters = this.parseTopicFilters(this.topicList, this.separator);
            this.qosLevels = this.parseQos(this.topicFilters);
            // A single QoS value is copied to every filter; for example, three filters with '1'
            // give 1, 1, 1, while two values for three filters throw.
            if (addQos && this.filters.length != this.qosLevels.length) {
                if (this.qosLevels.length != 1) {
                    throw new ZlibFormatException(202, "Topic filter count must match requested topic QoS value count.");
                }
                int qos = this.qosLevels[0];
                this.qosLevels = new int[this.filters.length];
                for (int i = 0; i < this.filters.length; ++i) {
                    this.qosLevels[i] = qos;
                }
            }
            // The option count is checked only when a subscription ID is present and QoS bytes are
            // written; an empty options array is accepted for any filter count.
            if (this.hasSubscriptionId && addQos
                    && this.options.length > 0 && this.options.length
                    != this.filters.length) {
                throw new ZlibFormatException(202, "Subscription options count must match topic filters count.");
            }
            for (int i = 0; i < this.filters.length; ++i) {
                super.writeString(this.filters[i]);
                if (addQos) {
                    // Because & binds tighter than |, option bits are ORed with the QoS masked to
                    // its low two bits; for example, option 4 with QoS 1 gives 5. Filters beyond
                    // the end of options get the QoS bits alone.
                    if (this.options.length > i) {
                        int topicOpt = this.options[i] | this.qosLevels[i] & 3;
                        super.writeByte(topicOpt);
                    }
                    else {
                        super.writeByte(this.qosLevels[i] & 3);
                    }
                }
            }
        }
        return super.encode();
    }
}
