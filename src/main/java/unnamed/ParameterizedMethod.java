package unnamed;

/**
 * Base class for method-like members that take parameters.
 */
public abstract class ParameterizedMethod extends EnumValueAccessor
{
	/**
	 * Annotations of the declared parameters
	 */
	public final AnnotationNode[] parameters;

	/*
	/**********************************************************
	/* Life-cycle
	/**********************************************************
	 */

	public ParameterizedMethod(TypeBindings b, AnnotationNode contextAnn, AnnotationNode[] parameters)
	{
		super(b, contextAnn);
		this.parameters = parameters;
	}

	/**
	 * Copies the source member but replaces its parameter annotations.
	 */
	public ParameterizedMethod(ParameterizedMethod src, AnnotationNode[] parameters) {
		super(src);
		this.parameters = parameters;
	}

	/*
	/**********************************************************
	/* Base JDK parameter access
	/**********************************************************
	 */

	public abstract Class<?> getParameterClass(int index);

	public abstract Annotations getParameterType(int index);

	public abstract int getParameterCount();

	/*
	/**********************************************************
	/* Annotated methods
	/**********************************************************
	 */
	public final AnnotationNode getParameter(int index)
	{
		// A null array or an out-of-range index yields null instead of throwing.
		if (parameters != null && index >= 0 && index < parameters.length) {
			return parameters[index];
		}
		return null;
	}

	/**
	 * @return accessor for the updated parameter
	 */
	public AnnotatedMember setParameter(int paramIndex, AnnotationNode annotation)
	{
		// No range check here: paramIndex must be valid and parameters non-null.
		parameters[paramIndex] = annotation;
		// The accessor is built after the assignment, so it carries the new annotation.
		return createParameterAccess(paramIndex);
	}

	public abstract Object invokeWithArgs(Object[] args) throws Exception;

	public abstract Object invokeWithArg(Object arg) throws Exception;

	public abstract Object invokeNoArgs() throws Exception;

	/*
	/**********************************************************
	/* Helper methods
	/**********************************************************
	 */

	/**
	 * Creates the accessor for the annotations of a single parameter.
	 * 
	 * @param idx Index of method/constructor parameter to access
	 * 
	 * @return {@link AnnotatedMember} that represents annotations parameter has
	 */
	public final AnnotatedMember createParameterAccess(int idx)
	{
		// The annotation passed in may be null when idx is out of range.
		return new AnnotatedMember(this,
				getParameterType(idx),
				_context,
				getParameter(idx), idx);
	}
}
