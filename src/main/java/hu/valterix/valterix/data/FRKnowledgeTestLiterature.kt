package hu.valterix.valterix.data

/** A question's literature entry is a named link: it is read and kept as one. */
typealias FRKnowledgeTestLiterature = FRLink
