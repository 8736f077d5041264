/*
 * Writes each field of a FieldDefinition group to the inherited sink as name/value pairs, then
 * flushes. Names take the form group.field, with units in brackets when present. Developer fields
 * are named group.developer.index.name. When skipUnknown is set, a group named "unknown", fields
 * typed "unknown" and invalid developer fields are left out.
 */
package unnamed;

public class SummaryExporter extends BaseExporter implements ExportSink {
    public SummaryExporter(String profileName) {
        super(profileName);
    }

    @Override
    public void export(FieldDefinition groupExport) {
        if (groupExport.getName().equals("unknown") && skipUnknown)
            return;
        for (FieldDef fieldDef : groupExport.getFields()) {
            if (fieldDef.getType().equals("unknown") && skipUnknown)
                continue;
            // The index found for this field's number is passed alike to formatValue, getName and
            // getUnits.
            int size = groupExport.getFieldIndex(fieldDef.getNumber());
            String value = formatValue(fieldDef, size);
            String name = groupExport.getName() + "." + fieldDef.getName(size);
            String units = fieldDef.getUnits(size);
            if (!units.isEmpty())
                name = name + "[" + units + "]";
            sink.write(name, value);
        }
        for (RecordEnvelope recordEnvelope : groupExport.getDeveloperFields()) {
            if (!recordEnvelope.isValid() && skipUnknown)
                continue;
            String value = formatValue(recordEnvelope, 65535);
            // The int cast prints the developer index as a number. For example, group "record",
            // index 0, name "power" and units "W" give "record.developer.0.power[W]".
            String name = groupExport.getName() + ".developer" + "." + (int) recordEnvelope.getDeveloperIndex() + "." + recordEnvelope.getName();
            String units = recordEnvelope.getUnits();
            // Developer units are checked for null, unlike the field units above.
            if (units != null && !units.isEmpty())
                name = name + "[" + units + "]";
            sink.write(name, value);
        }
        sink.flush();
    }
}
