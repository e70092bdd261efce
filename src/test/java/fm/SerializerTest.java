package fm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.junit.Test;

public class SerializerTest
{
    private static final Func<LinkedHashMap<String, String>> CREATE = new Func<LinkedHashMap<String, String>>()
    {
        public LinkedHashMap<String, String> invoke()
        {
            return new LinkedHashMap<String, String>();
        }
    };

    private static final Action3<LinkedHashMap<String, String>, String, String> PUT = new Action3<LinkedHashMap<String, String>, String, String>()
    {
        public void invoke(LinkedHashMap<String, String> item, String key, String value)
        {
            item.put(key, value);
        }
    };

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static final Func3<HashMap<String, String>, HashMap> FILL = new Func3<HashMap<String, String>, HashMap>()
    {
        public void invoke(HashMap<String, String> item, HashMap map)
        {
            map.putAll(item);
        }
    };

    @Test
    public void objectsRoundTripWithRawValueTexts()
    {
        String text = "q\"uote\\ slash/ tab\t line\n ctl\u0001 \u00e9";
        Guid guid = Guid.newGuid();
        LinkedHashMap<String, String> item = new LinkedHashMap<String, String>();
        item.put("text", Serializer.serializeString(text));
        item.put("count", Serializer.serializeInteger(new NullableInteger(-42)));
        item.put("flag", Serializer.serializeBoolean(new NullableBoolean(true)));
        item.put("none", Serializer.serializeString(null));
        item.put("id", Serializer.serializeGuid(new NullableGuid(guid)));
        item.put("nested", "{\"a\":[1,2.5e3,{\"b\":\"}\"}],\"c\":{}}");
        String json = Serializer.serializeObject(item, FILL);

        LinkedHashMap<String, String> read = Serializer.deserializeObject(json, CREATE, PUT);
        assertEquals(item, read);
        assertEquals(text, Serializer.deserializeString(read.get("text")));
        assertEquals(-42, Serializer.deserializeInteger(read.get("count")).getValue());
        assertTrue(Serializer.deserializeBoolean(read.get("flag")).getValue());
        assertNull(Serializer.deserializeString(read.get("none")));
        assertEquals(guid, Serializer.deserializeGuid(read.get("id")).getValue());
        assertEquals("[1,2.5e3,{\"b\":\"}\"}]", Serializer.deserializeObject(read.get("nested"), CREATE, PUT).get("a"));
        assertEquals("{a=1, b=[ ]}", Serializer.deserializeObject(" { \"a\" : 1 ,\n \"b\" : [ ] } ", CREATE, PUT).toString());

        @SuppressWarnings("unchecked")
        HashMap<String, String>[] items = new HashMap[] { item, null };
        ArrayList<LinkedHashMap<String, String>> list = Serializer.deserializeObjectArray(Serializer.serializeObjectArray(items, FILL), CREATE, PUT);
        assertEquals(2, list.size());
        assertEquals(item, list.get(0));
        assertNull(list.get(1));
    }

    @Test
    public void malformedJsonReadsAsNullOrEmpty()
    {
        for (String bad : new String[] { null, "", "{", "{\"a\":1", "{\"a\" 1}", "{a:1}", "{\"a\":1,}", "{\"a\":tru}", "{\"a\":01}", "{\"a\":\"x}", "{\"a\":1} x" })
        {
            assertNull(bad, Serializer.deserializeObject(bad, CREATE, PUT));
            assertFalse(bad, Serializer.isValidJson(bad));
        }
        assertNull(Serializer.deserializeObject("[{\"a\":1}]", CREATE, PUT));
        assertNull(Serializer.deserializeObjectArray("[{\"a\":1},]", CREATE, PUT));
        assertNull(Serializer.deserializeObjectArray("[{\"a\":1},2]", CREATE, PUT));
        assertNull(Serializer.deserializeObjectArray("{}", CREATE, PUT));
        assertTrue(Serializer.isValidJson(" [1, -0.5, \"x\\u0041\", true, null, {\"k\":[]}] "));
        assertNull(Serializer.deserializeString("42"));
        assertNull(Serializer.deserializeString("\"bad \\q escape\""));
        assertFalse(Serializer.deserializeBoolean("\"true\"").getHasValue());
        assertFalse(Serializer.deserializeInteger("1.5").getHasValue());
        assertFalse(Serializer.deserializeGuid("\"not-a-guid\"").getHasValue());
    }
}
