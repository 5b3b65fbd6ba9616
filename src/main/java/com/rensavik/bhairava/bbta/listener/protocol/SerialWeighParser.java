package com.rensavik.bhairava.bbta.listener.protocol;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads serial weighing indicator lines such as {@code ST,GS,+0.500kg}, one
 * per CR/LF line. The weight is mapped onto the common schema as value with
 * unit kg / g / t / lb. Lines that do not match the indicator format are kept
 * as {@code UNREADABLE}.
 */
final class SerialWeighParser implements ProtocolParser {

    // Indicator line: <ST|US|OL>,<GS|NT>,<sign><weight><unit>
    // ST = stable, US = unstable, OL = overload; GS = gross, NT = net
    private static final Pattern LINE = Pattern.compile(
            "^(ST|US|OL),(GS|NT),\\s*([+-]?)\\s*(\\d+(\\.\\d+)?)\\s*(kg|g|t|lb)\\s*$");

    @Override
    public Protocol protocol() {
        return Protocol.SERIAL_WEIGH;
    }

    @Override
    public String version() {
        return "1";
    }

    @Override
    public List<CommonRecord> parse(Capture c, ParseContext context) {
        List<CommonRecord> out = new ArrayList<>();
        // Splitting is on LF with an optional CR before it, so a lone CR does not end a line.
        for (String line : Bytes.ascii(c.data, 0, c.data.length).split("\r?\n")) {
            if (line.trim().isEmpty()) {
                continue;
            }
            Matcher m = LINE.matcher(line);
            CommonRecord r;
            if (!m.matches()) {
                r = new CommonRecord(CommonRecord.Kind.UNREADABLE);
                r.message = "line not in the indicator format";
            } else {
                r = new CommonRecord(CommonRecord.Kind.READING);
                r.point = "GS".equals(m.group(2)) ? "gross weight" : "net weight";
                // The sign is a separate group, so "- 1.25 kg" gives -1.25 with unit kg.
                double w = Double.parseDouble(m.group(4)) * ("-".equals(m.group(3)) ? -1 : 1);
                r.value = CommonValue.number(w, m.group(6));
                // Given the pattern, anything that is neither ST nor US is OL.
                r.state = "ST".equals(m.group(1)) ? "stable" : "US".equals(m.group(1)) ? "unstable" : "overload";
                if (!"ST".equals(m.group(1))) {
                    // Unstable and overload readings are also flagged in quality.
                    r.quality.add(r.state);
                }
            }
            // Unreadable records get the device too.
            r.device = "indicator on " + c.sourceHost;
            // Keep the raw line for audit.
            r.detail("line", line.trim());
            out.add(r);
        }
        return out;
    }
}
