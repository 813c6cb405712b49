/*
 * Holds a fixed catalog of cleaning task templates, each built from a string key and three
 * integers. It indexes them by key and lists, for each room or area name, which template keys
 * belong there. templatesForRoom joins the two: it takes a room's key list and resolves each key
 * through the index, so callers get full TaskTemplate objects in the order the room lists them.
 * All state is read-only top-level values built once, when this file's properties are first
 * accessed, so every caller shares the same template instances.
 */
package com.zaldero.app.domain

/**
 * Master list that every lookup resolves against. Top-level properties are initialised in the
 * order they appear in the file, so this list must stay above taskTemplates; moved below it,
 * associateBy would run on a list that is not built yet. The category comments only group entries
 * for reading and do not affect behaviour. A key added here is not offered in any room until it is
 * also added to a room list in roomTemplateKeys.
 */
private val templates = listOf(
    TaskTemplate("dust", 4, 1, 7),
    TaskTemplate("vacuum", 8, 2, 7),
    TaskTemplate("mop", 8, 2, 7),
    TaskTemplate("window", 10, 3, 30),
    // Kitchen
    TaskTemplate("counter", 3, 1, 1),
    TaskTemplate("dishes", 5, 1, 1),
    TaskTemplate("stove", 5, 2, 3),
    TaskTemplate("fridge", 15, 2, 30),
    TaskTemplate("sink", 4, 1, 3),
    // Bathroom
    TaskTemplate("mirror", 3, 1, 7),
    TaskTemplate("shower", 10, 2, 7),
    TaskTemplate("toilet", 7, 2, 3),
    // Bedroom
    TaskTemplate("bed", 2, 1, 1),
    TaskTemplate("sheets", 10, 2, 7),
    TaskTemplate("clothes", 5, 1, 3),
    TaskTemplate("sofa", 5, 1, 7),
    TaskTemplate("table", 3, 1, 1),
    TaskTemplate("chairs", 5, 1, 7),
    TaskTemplate("declutter", 5, 1, 3),
    TaskTemplate("trash", 3, 1, 2),
    TaskTemplate("handles", 4, 1, 7),
    // Entry
    TaskTemplate("shoes", 5, 1, 7),
    TaskTemplate("doormat", 5, 2, 7),
    // Garage
    TaskTemplate("tools", 10, 1, 14),
    TaskTemplate("sweep", 7, 2, 7),
    TaskTemplate("shelves", 7, 1, 14),
    TaskTemplate("sort_clothes", 10, 1, 30),
    TaskTemplate("toys", 5, 1, 1),
    TaskTemplate("wash_toys", 10, 2, 14),
    TaskTemplate("bowls", 3, 1, 1),
    TaskTemplate("pet_bed", 10, 2, 7),
    TaskTemplate("litter", 5, 2, 1),
    TaskTemplate("pet_hair", 7, 2, 3),
    TaskTemplate("desk", 5, 1, 3),
    TaskTemplate("keyboard", 5, 1, 14),
    TaskTemplate("papers", 10, 1, 14),
    TaskTemplate("wash", 5, 1, 3),
    TaskTemplate("fold", 10, 1, 3),
    TaskTemplate("washer", 15, 2, 30),
    TaskTemplate("water", 5, 1, 3),
    TaskTemplate("leaves", 10, 2, 7),
    TaskTemplate("weeds", 15, 2, 14),
    TaskTemplate("outdoor", 10, 2, 14),
    TaskTemplate("baseboards", 7, 1, 30),
    TaskTemplate("switches", 3, 1, 14),
    TaskTemplate("windowsills", 4, 1, 14),
    TaskTemplate("radiators", 8, 2, 90),
    TaskTemplate("lamps", 6, 1, 30),
    TaskTemplate("vents", 8, 2, 60),
    TaskTemplate("curtains", 15, 2, 180),
    TaskTemplate("rug", 10, 2, 30),
    TaskTemplate("bin_wash", 5, 1, 14),
    TaskTemplate("doors", 6, 1, 30),
    TaskTemplate("cupboards", 10, 2, 30),
    TaskTemplate("drawers", 8, 1, 30),
    TaskTemplate("plant_leaves", 5, 1, 30),
    TaskTemplate("frames", 5, 1, 30),
    TaskTemplate("under_furniture", 10, 2, 30),
    TaskTemplate("cobwebs", 5, 1, 30),
    TaskTemplate("remote", 3, 1, 14),
    TaskTemplate("cushions", 8, 1, 30),
    TaskTemplate("blankets", 10, 1, 30),
    TaskTemplate("air_room", 2, 1, 1),
    // Deep cleaning — Kitchen
    TaskTemplate("microwave", 10, 2, 14),
    TaskTemplate("oven", 20, 3, 60),
    TaskTemplate("hood", 15, 2, 30),
    TaskTemplate("dishwasher", 10, 2, 30),
    TaskTemplate("kettle", 8, 1, 30),
    TaskTemplate("toaster", 5, 1, 14),
    TaskTemplate("kitchen_fronts", 10, 2, 14),
    TaskTemplate("backsplash", 8, 2, 14),
    TaskTemplate("food_expiry", 8, 1, 7),
    TaskTemplate("pantry", 12, 2, 30),
    TaskTemplate("cutlery", 8, 1, 30),
    TaskTemplate("dish_rack", 5, 1, 7),
    TaskTemplate("sponges", 3, 1, 7),
    TaskTemplate("kitchen_towels", 5, 1, 3),
    TaskTemplate("freezer", 20, 3, 180),
    // Deep cleaning — Bathroom
    TaskTemplate("towels", 5, 1, 7),
    TaskTemplate("bath_mat", 8, 1, 7),
    TaskTemplate("tiles", 15, 2, 30),
    TaskTemplate("grout", 15, 3, 90),
    TaskTemplate("drain", 8, 2, 30),
    TaskTemplate("shower_head", 10, 2, 60),
    TaskTemplate("shower_screen", 8, 2, 7),
    TaskTemplate("toilet_brush", 5, 1, 14),
    TaskTemplate("bath_products", 8, 1, 30),
    TaskTemplate("washing_basket", 5, 1, 14),
    // Deep cleaning — Bedroom (extra)
    TaskTemplate("mattress", 15, 2, 90),
    TaskTemplate("mattress_turn", 10, 2, 90),
    TaskTemplate("bed_frame", 8, 1, 30),
    TaskTemplate("nightstand", 5, 1, 7),
    TaskTemplate("pillows", 10, 2, 90),
    // Deep cleaning — Living Room (extra)
    TaskTemplate("tvscreen", 5, 1, 14),
    TaskTemplate("books", 10, 1, 60),
    TaskTemplate("cables", 8, 1, 60),
    // Deep cleaning — Dining Room
    TaskTemplate("tablecloth", 5, 1, 14),
    TaskTemplate("placemats", 5, 1, 7),
    TaskTemplate("sideboard", 8, 1, 30),
    // Deep cleaning — Entry
    TaskTemplate("coat_rack", 8, 1, 14),
    TaskTemplate("shoe_rack", 8, 1, 14),
    TaskTemplate("keys", 3, 1, 7),
    TaskTemplate("umbrellas", 5, 1, 30),
    // Deep cleaning — Garage
    TaskTemplate("workbench", 10, 2, 14),
    TaskTemplate("garage_door", 10, 2, 60),
    TaskTemplate("bikes", 15, 2, 30),
    TaskTemplate("sports_gear", 10, 1, 30),
    TaskTemplate("storage_boxes", 12, 2, 60),
    TaskTemplate("recycle", 8, 1, 7),
    TaskTemplate("car_interior", 15, 2, 30),
    TaskTemplate("garage_cabinets", 10, 2, 60),
    TaskTemplate("parking_floor", 15, 2, 30),
    // Deep cleaning — Wardrobe
    TaskTemplate("hangers", 5, 1, 30),
    TaskTemplate("seasonal_clothes", 15, 2, 90),
    TaskTemplate("donations", 15, 1, 90),
    TaskTemplate("accessories", 8, 1, 30),
    TaskTemplate("bags", 8, 1, 60),
    // Deep cleaning — Kids & Nursery
    TaskTemplate("changing_table", 5, 1, 3),
    TaskTemplate("cot", 8, 2, 14),
    TaskTemplate("play_mat", 10, 2, 14),
    TaskTemplate("soft_toys", 15, 2, 30),
    TaskTemplate("art_supplies", 10, 1, 14),
    TaskTemplate("children_books", 8, 1, 14),
    TaskTemplate("stroller", 15, 2, 30),
    // Deep cleaning — Pets
    TaskTemplate("pet_toys", 8, 1, 14),
    TaskTemplate("pet_blankets", 10, 2, 14),
    TaskTemplate("pet_carrier", 10, 2, 30),
    TaskTemplate("pet_brushes", 5, 1, 14),
    TaskTemplate("leashes", 5, 1, 30),
    TaskTemplate("food_container", 8, 1, 30),
    TaskTemplate("feeding_mat", 5, 1, 7),
    TaskTemplate("water_fountain", 10, 2, 7),
    TaskTemplate("pet_cage", 15, 2, 7),
    TaskTemplate("cage_tray", 10, 2, 7),
    TaskTemplate("aquarium_glass", 10, 2, 14),
    TaskTemplate("pet_scratcher", 10, 2, 30),
    TaskTemplate("pet_steps", 8, 1, 14),
    TaskTemplate("pet_stains", 10, 2, 3),
    TaskTemplate("pet_food_check", 5, 1, 30),
    TaskTemplate("pet_corner", 10, 1, 7),
    TaskTemplate("pet_towels", 8, 1, 14),
    TaskTemplate("pet_storage", 8, 1, 30),
    // Deep cleaning — Home Office
    TaskTemplate("monitor", 5, 1, 14),
    TaskTemplate("mouse", 3, 1, 14),
    TaskTemplate("officechair", 8, 1, 30),
    TaskTemplate("printer", 8, 1, 30),
    TaskTemplate("files", 15, 2, 60),
    // Deep cleaning — Laundry
    TaskTemplate("dryer_filter", 3, 1, 1),
    TaskTemplate("dryer", 10, 2, 30),
    TaskTemplate("drying_rack", 5, 1, 14),
    TaskTemplate("iron", 8, 1, 60),
    TaskTemplate("ironing_board", 8, 1, 30),
    TaskTemplate("washer_drawer", 8, 1, 30),
    TaskTemplate("washer_seal", 5, 1, 14),
    TaskTemplate("laundry_supplies", 8, 1, 30),
    TaskTemplate("laundry_sort", 8, 1, 7),
    // Deep cleaning — Garden
    TaskTemplate("paths", 15, 2, 14),
    TaskTemplate("patio", 20, 2, 30),
    TaskTemplate("garden_tools", 10, 2, 30),
    TaskTemplate("pots", 10, 1, 30),
    TaskTemplate("prune", 15, 2, 30),
    TaskTemplate("spent_flowers", 10, 1, 7),
    TaskTemplate("lawn", 20, 3, 14),
    TaskTemplate("hedge", 20, 3, 60),
    TaskTemplate("garden_trash", 10, 2, 7),
    TaskTemplate("garden_toys", 10, 1, 14),
    TaskTemplate("garden_storage", 15, 2, 60),
    TaskTemplate("fence", 15, 2, 90),
    TaskTemplate("gate", 10, 2, 60),
    TaskTemplate("watering_can", 5, 1, 30),
    TaskTemplate("hoses", 8, 1, 30),
    TaskTemplate("bird_feeder", 8, 1, 14),
    TaskTemplate("flowerbeds", 15, 2, 14),
    TaskTemplate("compost", 10, 2, 14),
    TaskTemplate("outdoor_lights", 8, 1, 60),
    TaskTemplate("garden_cushions", 8, 1, 14),
)

/**
 * Index from key to template, built by associateBy in list order. If two entries shared a key,
 * associateBy keeps the later one and drops the earlier one without any error, so keys in
 * templates must stay unique. Every key named in roomTemplateKeys must appear here.
 * templatesForRoom uses getValue, which throws NoSuchElementException for a missing key, so a typo
 * in a room list only fails when that room is requested.
 */
val taskTemplates: Map<String, TaskTemplate> = templates.associateBy { it.key }

/**
 * Maps each room or area name to the template keys it offers, in display order. Keys are stored
 * instead of TaskTemplate objects, so one template can be shared by many rooms: "mop", for
 * example, is listed under "room", "kitchen", "bathroom" and others, and each of those rooms
 * resolves to the same instance from taskTemplates. A key listed twice within one room would
 * produce the template twice, because templatesForRoom maps entries one by one and does no
 * de-duplication.
 */
private val roomTemplateKeys: Map<String, List<String>> = mapOf(
    "room" to listOf(
        "dust", "vacuum", "window", "declutter", "mop", "shelves", "handles", "trash",
        "baseboards", "switches", "windowsills", "radiators", "lamps", "vents", "curtains",
        "rug", "bin_wash", "doors", "drawers", "plant_leaves", "frames", "under_furniture",
        "cobwebs", "air_room",
    ),
    "kitchen" to listOf(
        "counter", "dishes", "stove", "fridge", "microwave", "oven", "hood", "dishwasher",
        "kettle", "toaster", "kitchen_fronts", "backsplash", "food_expiry", "pantry", "cutlery",
        "dish_rack", "sponges", "kitchen_towels", "freezer", "sink", "trash", "mop",
        "bin_wash", "cupboards",
    ),
    "bathroom" to listOf(
        "sink", "mirror", "shower", "toilet", "towels", "bath_mat", "tiles", "grout",
        "drain", "shower_head", "shower_screen", "toilet_brush", "bath_products",
        "washing_basket", "mop", "trash", "bin_wash", "vents", "cupboards", "drawers",
        "switches", "doors", "shelves", "baseboards",
    ),
    "bedroom" to listOf(
        "bed", "sheets", "clothes", "vacuum", "nightstand", "bed_frame", "mattress",
        "mattress_turn", "pillows", "dust", "mop", "window", "handles", "shelves",
        "baseboards", "switches", "windowsills", "curtains", "rug", "under_furniture",
        "cushions", "blankets", "air_room", "drawers",
    ),
    "living" to listOf(
        "sofa", "dust", "vacuum", "declutter", "mop", "window", "handles", "shelves",
        "table", "tvscreen", "remote", "books", "cables", "cushions", "blankets",
        "rug", "curtains", "lamps", "frames", "plant_leaves", "baseboards",
        "windowsills", "under_furniture", "air_room",
    ),
    "dining" to listOf(
        "table", "chairs", "mop", "declutter", "dust", "vacuum", "window", "shelves",
        "handles", "tablecloth", "placemats", "sideboard", "cupboards", "drawers",
        "curtains", "rug", "lamps", "switches", "windowsills", "baseboards",
        "doors", "bin_wash", "frames", "air_room",
    ),
    "house" to listOf(
        "handles", "trash", "window", "sweep", "dust", "vacuum", "mop", "shelves",
        "declutter", "baseboards", "switches", "windowsills", "radiators", "lamps",
        "vents", "curtains", "rug", "bin_wash", "doors", "plant_leaves", "frames",
        "under_furniture", "cupboards", "air_room",
    ),
    "whole_house" to listOf(
        "dust", "vacuum", "mop", "trash", "handles", "window", "shelves",
        "declutter", "baseboards", "switches", "windowsills", "radiators", "lamps",
        "vents", "curtains", "rug", "bin_wash", "doors", "drawers", "plant_leaves",
        "frames", "under_furniture", "recycle", "air_room",
    ),
    "entry" to listOf(
        "shoes", "doormat", "handles", "mop", "coat_rack", "shoe_rack", "keys",
        "umbrellas", "mirror", "dust", "vacuum", "shelves", "trash", "bin_wash",
        "doors", "switches", "baseboards", "windowsills", "cobwebs", "storage_boxes",
        "bags", "seasonal_clothes", "recycle", "declutter",
    ),
    "garage" to listOf(
        "tools", "sweep", "shelves", "trash", "workbench", "garage_door", "bikes",
        "sports_gear", "storage_boxes", "recycle", "car_interior", "garage_cabinets",
        "parking_floor", "doors", "handles", "cobwebs", "vents", "lamps",
        "windowsills", "window", "bin_wash", "declutter", "mop", "cables",
    ),
    "wardrobe" to listOf(
        "sort_clothes", "clothes", "shelves", "vacuum", "hangers", "seasonal_clothes",
        "donations", "accessories", "bags", "drawers", "mirror", "dust", "mop",
        "handles", "doors", "baseboards", "lamps", "curtains", "rug",
        "under_furniture", "washing_basket", "fold", "blankets", "air_room",
    ),
    "nursery" to listOf(
        "toys", "wash_toys", "bed", "vacuum", "changing_table", "cot", "play_mat",
        "soft_toys", "art_supplies", "children_books", "stroller", "sheets", "clothes",
        "dust", "mop", "window", "handles", "shelves", "baseboards", "switches",
        "windowsills", "curtains", "rug", "air_room",
    ),
    "pets" to listOf(
        "bowls", "pet_bed", "litter", "pet_hair", "pet_toys", "pet_blankets",
        "pet_carrier", "pet_brushes", "leashes", "food_container", "feeding_mat",
        "water_fountain", "pet_cage", "cage_tray", "aquarium_glass", "pet_scratcher",
        "pet_steps", "pet_stains", "pet_food_check", "pet_corner", "pet_towels",
        "pet_storage", "trash", "vacuum",
    ),
    "office" to listOf(
        "desk", "keyboard", "papers", "dust", "monitor", "mouse", "officechair",
        "printer", "files", "cables", "shelves", "vacuum", "mop", "window",
        "handles", "switches", "baseboards", "windowsills", "lamps", "vents",
        "bin_wash", "trash", "drawers", "cupboards",
    ),
    "laundry" to listOf(
        "wash", "fold", "washer", "mop", "dryer_filter", "dryer", "drying_rack",
        "iron", "ironing_board", "washer_drawer", "washer_seal", "laundry_supplies",
        "laundry_sort", "washing_basket", "sink", "shelves", "cupboards", "drawers",
        "trash", "bin_wash", "switches", "windowsills", "baseboards", "vents",
    ),
    "garden" to listOf(
        "water", "leaves", "weeds", "outdoor", "paths", "patio", "garden_tools",
        "pots", "prune", "spent_flowers", "lawn", "hedge", "garden_trash",
        "garden_toys", "garden_storage", "fence", "gate", "watering_can", "hoses",
        "bird_feeder", "flowerbeds", "compost", "outdoor_lights", "garden_cushions",
    ),
)

/**
 * Resolves a room name to its templates in two steps. First it looks up the name in
 * roomTemplateKeys, then it maps each listed key through taskTemplates. Both steps use getValue,
 * so an unknown room name, or a room list naming a key missing from templates, throws
 * NoSuchElementException instead of returning an empty list. For example, "bathroom" starts with
 * "sink", so the first element is TaskTemplate("sink", 4, 1, 3), followed by "mirror" and
 * "shower". Each call builds a new list but reuses the shared template objects.
 */
fun templatesForRoom(icon: String): List<TaskTemplate> =
    roomTemplateKeys.getValue(icon).map { taskTemplates.getValue(it) }
