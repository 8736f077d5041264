package unnamed;

/**
 * One node per nesting level, with type 0 root, 1 array and 2 object. Each node reuses a single
 * child node for deeper levels.
 */
public class JsonPathNode extends Codec
{
	/**
	 * This is the JsonInput instance, which is associated with this node.
	 */
	public JsonInput input;

	/**
	 * This will hold the field name of the current object entry, or null.
	 */
	public String fieldName;

	/**
	 * This will be <code>true</code> once the START_OBJECT or START_ARRAY
	 * token of this node has been returned.
	 */
	public boolean started;

	/**
	 * This will be true if the next token is a FIELD_NAME.
	 * Otherwise it will be false. This is used when
	 * parsing an JSON Object.
	 */
	public boolean fieldNamePending;

	/**
	 * This will hold the reference to a JsonPathNode, which associates with the
	 * parent array or object, which contains this JSON path node. This will be
	 * null if this is the root path node.
	 */
	public final JsonPathNode parent;
	/**
	 * This holds an instance of a child JsonPathNode. This is created
	 * when it goes one level deeper and reused afterwards.
	 * 此路径的子节点
	 */
	public JsonPathNode child;

	/**
	 * Creates an instance of JsonPathNode.
	 *
	 * @param type    node type: 0 root, 1 array, 2 object
	 * @param parent  父节点
	 * @param input   JSON input
	 * @param started whether the start token was already returned
	 */
	public JsonPathNode(int type, JsonPathNode parent, JsonInput input, boolean started)
	{
		this.type = type;
		this.parent = parent;
		this.input = input;
		// Starting at -1 makes the first nextInput call use index 0.
		this.index = -1;
		this.started = started;
		this.fieldNamePending = false;
	}

	public static JsonPathNode createRoot(JsonInput input)
	{
		// The root starts as started, so nextToken never emits a start token for it.
		return new JsonPathNode(0, null,
			input, true);
	}

	@Override
	public final JsonPathNode getParent()
	{
		return parent;
	}

	@Override
	public final String getCurrentName()
	{
		return fieldName;
	}

	@Override
	public Object getCurrentValue()
	{
		return null;
	}

	@Override
	public void setCurrentValue(Object obj)
	{
	}

	public JsonPathNode reset(int type, JsonInput input, boolean started)
	{
		this.type = type;
		this.input = input;
		this.index = -1;
		this.fieldName = null;
		this.started = started;
		this.fieldNamePending = false;
		return this;
	}

	/**
	 * Objects return the same input, because their values are reached by field name. Arrays and
	 * root advance the index and read the next position.
	 */
	public JsonInput nextInput(JsonInput input)
	{
		if (type == 2)
		{
			return input;
		}
		index++; // Incrementing number of children
		// If current node type is array, then we return JsonInput
		// by the current position, which is number of children.
		return type == 1 ? input.elementAt(index)
			: input.valueAt(index);
	}

	/**
	 * The one child node is reset and returned again, so any earlier reference to a deeper level
	 * now sees the new state.
	 */
	public JsonPathNode createArrayChild(JsonInput input, boolean started)
	{
		return child == null ? (child = new JsonPathNode(
			1, this, input, started))
			: child.reset(1, input, started);
	}

	public JsonPathNode createObjectChild(JsonInput input, boolean started)
	{
		return child == null ? (child = new JsonPathNode(
			2, this, input, started))
			: child.reset(2, input, started);
	}

	/**
	 * Returns the node on this node's ancestor chain, itself included, whose parent is jpn.
	 * Returns null if jpn is not an ancestor. For root, A, B with this = B and jpn = root, the
	 * result is A.
	 */
	public JsonPathNode findChildAlongPath(JsonPathNode jpn)
	{
		JsonPathNode t = this;
		if (parent == jpn)
		{
			return t;
		}
		while (true)
		{
			t = t.parent;
			if (t == null)
			{
				// not on the path
				return null;
			}
			else if (t.parent == jpn)
			{
				return t;
			}
		}
	}

	/**
	 * Builds the path root first, for example /{"items"}[2]. An object with no field name yet
	 * shows {?}.
	 */
	public void appendPath(StringBuilder builder)
	{
		if (parent != null)
		{
			parent.appendPath(builder);
		}
		if (type == 2)
		{
			builder.append('{');
			if (fieldName != null)
			{
				builder.append('"');
				builder.append(fieldName);
				builder.append('"');
			}
			else
			{
				builder.append('?');
			}
			builder.append('}');
		}
		else if (type == 1)
		{
			builder.append('[');
			builder.append(getCurrentIndex());
			builder.append(']');
		}
		else
		{
			builder.append("/");
		}
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder(64);
		appendPath(builder);
		return builder.toString();
	}

	public JsonInput getInput()
	{
		return input;
	}

	/**
	 * Sets the field name and marks a FIELD_NAME token as pending.
	 *
	 * @param fieldName the specified field name.
	 * @return the JsonInput associated with this node.
	 */
	public JsonInput setFieldName(String fieldName)
		throws LocatedIOException
	{
		this.fieldName = fieldName;
		this.fieldNamePending = true;
		return input;
	}

	public boolean isStarted()
	{
		return started;
	}

	/**
	 * The first call gives START_OBJECT for objects and START_ARRAY otherwise. After that, objects
	 * give FIELD_NAME once per setFieldName call. Everything else gives null.
	 */
	public JsonToken2 nextToken()
	{
		if (!started)
		{
			started = true;
			if (type == 2)
			{
				return JsonToken2.START_OBJECT;
			}
			else
			{
				return JsonToken2.START_ARRAY;
			}
		}
		else if (fieldNamePending && type == 2)
		{
			fieldNamePending = false;
			return JsonToken2.FIELD_NAME;
		}
		return null;
	}
}
