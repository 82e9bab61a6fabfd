package com.ellelia.selenic.locator.creator;

import java.util.function.Supplier;

/**
 * The types of locator creator.
 */
public enum LocatorCreatorType {

    /** The button text creator. */
    BUTTON_TEXT_LOCATOR(AttributeLocatorCreator::getButtonTextLocatorCreator),

    /** The text creator. */
    TEXT_LOCATOR(TextLocatorCreator::getInstance),

    /** The element 'id' attribute creator. */
    ID_LOCATOR(AttributeLocatorCreator::getIdLocatorCreator),

    /** The element 'name' attribute creator. */
    NAME_LOCATOR(AttributeLocatorCreator::getNameLocatorCreator),

    /** The element 'class' attribute creator. */
    CLASS_LOCATOR(ClassLocatorCreator::getInstance),

    /** The table creator. */
    TABLE_LOCATOR(TableLocatorCreator::new),

    /** The link image creator. */
    LINK_IMAGE_LOCATOR(LinkImageLocatorCreator::getInstance),

    /** The element attributes creator. */
    ATTRIBUTE_LOCATOR(AttributesLocatorCreator::getPreferredAttributesLocatorCreator),

    /** The position creator. */
    POSITION_LOCATOR(PositionLocatorCreator::new),;

    private final Supplier<LocatorCreator> creator;

    private LocatorCreatorType(Supplier<LocatorCreator> creator) {
        this.creator = creator;
    }

    /**
     * Creates an instance of this locator creator.
     * @return The created instance.
     */
    public LocatorCreator create() {
        return creator.get();
    }

}
